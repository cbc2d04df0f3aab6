// Stand-in for Google Mobile Ads' InterstitialAd: no network, every load answers at once with an ad.
package com.google.android.gms.ads.interstitial;

import android.content.Context;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenAd;

public class InterstitialAd extends FullScreenAd {
    /**
     * Ignores all but the callback, which gets onAdLoaded before load returns; the SDK may instead
     * report a failure.
     */
    public static void load(Context context, String adUnitId, AdRequest adRequest,
                            InterstitialAdLoadCallback loadCallback) {
        loadCallback.onAdLoaded(new InterstitialAd());
    }
}
