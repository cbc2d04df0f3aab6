/*
 * Builds progress dialogs from plain views, opens the more-apps screen and opens store listings.
 * The listing opener has a web fallback that reuses the market intent's query.
 */
package util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.garvelix.pencilsketch.activities.MoreAppsActivity;

/**
 * Dialogs and screens shared by the editing screens, and the store listing opener.
 */
public class Dialogs {

    /**
     * A spinner beside the message, shown while a filter runs.
     */
    public static AlertDialog createProgressDialog(Activity activity, String message,
                                                   boolean cancelable) {
        // Converts 24 dp to pixels. On a density of 3.0 that is 72 px, used for the outer padding
        // and the gap before the text.
        int padding = (int) (24 * activity.getResources().getDisplayMetrics().density);
        LinearLayout layout = new LinearLayout(activity);
        layout.setPadding(padding, padding, padding, padding);
        layout.addView(new ProgressBar(activity));
        TextView textView = new TextView(activity);
        textView.setText(message);
        // Only left padding is set on the text, which separates it from the spinner placed before
        // it in the horizontal layout.
        textView.setPadding(padding, 0, 0, 0);
        layout.addView(textView);
        return new AlertDialog.Builder(activity)
                .setView(layout)
                .setCancelable(cancelable)
                .create();
    }

    /**
     * The same dialog, shown while a picture is saved.
     */
    public static AlertDialog createLoadingDialog(Activity activity, String message,
                                                  boolean cancelable) {
        // Same view and behaviour as the progress dialog. Only the name differs, so callers can
        // tell the two uses apart.
        return createProgressDialog(activity, message, cancelable);
    }

    public static void openMoreApps(Activity activity) {
        activity.startActivity(new Intent(activity, MoreAppsActivity.class));
    }

    /**
     * Opens a market: store listing, or its web page when no app takes that URI.
     */
    public static void openListing(Activity activity, Intent intent) {
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(
                    "https://play.google.com/store/apps/details?" + intent.getData().getQuery())));
        }
    }
}
