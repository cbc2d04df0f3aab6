/*
 * Builds the rate prompt once and shows it on demand. Its positive button hands a store-listing
 * intent to Dialogs.openListing, which also handles devices with no market app.
 */
package prompt;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;

import com.garvelix.pencilsketch.R;

import util.Dialogs;

/**
 * The rate prompt: its button opens this app's store listing.
 */
public class PromptDialog {

    private final AlertDialog dialog;

    public PromptDialog(Activity activity) {
        // The dialog is built in the constructor, so show() can be called more than once on the
        // same instance. A null negative-button listener just dismisses it.
        dialog = new AlertDialog.Builder(activity)
                .setTitle(R.string.rate_title)
                .setMessage(R.string.rate_message)
                .setPositiveButton(R.string.rate_now, (d, which) -> Dialogs.openListing(activity,
                        new Intent(Intent.ACTION_VIEW, Uri.parse(
                                "market://details?id=" + activity.getPackageName()))))
                .setNegativeButton(R.string.later, null)
                .create();
    }

    public void show() {
        dialog.show();
    }
}
