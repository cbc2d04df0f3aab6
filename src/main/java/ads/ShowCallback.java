/*
 * Turns the SDK's full-screen callbacks into three steps: the manager's showing flag, the caller's
 * action once the ad is gone, and the next load after a normal dismissal.
 */
package ads;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.FullScreenContentCallback;

/**
 * What a full-screen ad reports while it is shown: its manager records whether it covers the
 * screen, the caller's action runs once it is gone, and a dismissal loads the next ad.
 */
abstract class ShowCallback extends FullScreenContentCallback {

    private final Runnable onGone;

    ShowCallback(Runnable onGone) {
        this.onGone = onGone;
    }

    abstract void setShowing(boolean showing);

    abstract void loadNext();

    @Override
    public void onAdShowedFullScreenContent() {
        setShowing(true);
    }

    @Override
    public void onAdDismissedFullScreenContent() {
        // The flag is cleared before onGone runs, so the caller already sees the ad as gone; the
        // next load is requested only afterwards.
        setShowing(false);
        onGone.run();
        loadNext();
    }

    @Override
    public void onAdFailedToShowFullScreenContent(AdError adError) {
        // A failed show runs onGone without loading again; the manager's field is already empty,
        // so a later load call can fetch a new ad.
        setShowing(false);
        onGone.run();
    }
}
