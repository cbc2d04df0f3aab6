package prompt;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

import com.garvelix.pencilsketch.R;

/**
 * The rate prompt: its button opens this app's store listing.
 */
public class PromptDialog {

    private final AlertDialog dialog;

    public PromptDialog(Activity activity) {
        dialog = new AlertDialog.Builder(activity)
                .setTitle(R.string.rate_title)
                .setMessage(R.string.rate_message)
                .setPositiveButton(R.string.rate_now, (d, which) -> openListing(activity))
                .setNegativeButton(R.string.later, null)
                .create();
    }

    /**
     * Opens the store listing, or its web page when no app takes the market: URI.
     */
    private static void openListing(Activity activity) {
        String query = "details?id=" + activity.getPackageName();
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://" + query)));
        } catch (ActivityNotFoundException e) {
            activity.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/" + query)));
        }
    }

    public void show() {
        dialog.show();
    }
}
