// Part of the Google Mobile Ads stand-in (not in the real SDK): what its interstitial and
// app-open ads share. show reports the ad shown, then dismissed, and displays nothing.
package com.google.android.gms.ads;

import android.app.Activity;

public class FullScreenAd {
    private FullScreenContentCallback callback;

    public void setFullScreenContentCallback(FullScreenContentCallback callback) {
        this.callback = callback;
    }

    /**
     * Unlike the SDK, which shows the ad and reports dismissal only when the user closes it, this
     * fires both callbacks before returning.
     */
    public void show(Activity activity) {
        if (callback != null) {
            callback.onAdShowedFullScreenContent();
            callback.onAdDismissedFullScreenContent();
        }
    }
}
