/*
 * Keeps at most one loaded interstitial in a static field. load fills the field from the SDK
 * callback, and show takes the ad out and displays it. The ShowCallback subclass keeps isShowing
 * current and loads the next ad after a dismissal. isAdLoaded lets callers check first, and all of
 * this state is static and shared across activities.
 */
package ads;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

import util.AppPreferences;

/**
 * Holds one interstitial ad. Once shown, the next one is loaded.
 */
public class InterstitialAdManager {

    private static final String AD_UNIT_ID = "ca-app-pub-3940256099942544/1033173712";

    /**
     * True while an interstitial covers the screen, so a pause it causes can be told apart.
     */
    public static boolean isShowing;
    private static InterstitialAd interstitialAd;

    public static void load(Context context) {
        // An ad already held or a pro user means no request is sent.
        if (interstitialAd != null || AppPreferences.isPro(context)) {
            return;
        }
        InterstitialAd.load(context, AD_UNIT_ID, BannerAd.request(context),
                new InterstitialAdLoadCallback() {
                    @Override
                    public void onAdLoaded(InterstitialAd ad) {
                        interstitialAd = ad;
                    }

                    @Override
                    public void onAdFailedToLoad(LoadAdError loadAdError) {
                        // A failed load leaves the field empty; nothing retries until load is
                        // called again.
                        interstitialAd = null;
                    }
                });
    }

    /**
     * Reports only whether an ad is held; the context argument is not read.
     */
    public static boolean isAdLoaded(Context context) {
        return interstitialAd != null;
    }

    /**
     * Shows the loaded ad and runs onDismissed once it is closed or fails to show; without an ad
     * it runs at once.
     */
    public static void show(Activity activity, Runnable onDismissed) {
        // Taken into a local and then cleared. A second show call therefore falls straight through
        // to onDismissed, and the reload in loadNext is not blocked by the null check.
        InterstitialAd ad = interstitialAd;
        if (ad == null) {
            onDismissed.run();
            return;
        }
        interstitialAd = null;
        ad.setFullScreenContentCallback(new ShowCallback(onDismissed) {
            @Override
            void setShowing(boolean showing) {
                isShowing = showing;
            }

            @Override
            void loadNext() {
                load(activity);
            }
        });
        ad.show(activity);
    }
}
