/*
 * Keeps at most one loaded app-open ad in a static field and hands it out once. load fills the
 * field through the SDK's asynchronous callback. show empties the field before it displays the ad.
 * The ShowCallback subclass keeps isShowing current and calls load again after a dismissal. All
 * state is static and shared by every caller, so a loaded ad outlives the activity that asked for
 * it, and the caller's action runs either at once or from ShowCallback.
 */
package ads;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.appopen.AppOpenAd;

import util.AppPreferences;

/**
 * Holds one app-open ad, loaded at launch and shown on the share screen. Once shown, the next one
 * is loaded.
 */
public class AppOpenAdManager {

    private static final String AD_UNIT_ID = "ca-app-pub-3940256099942544/9257395921";

    /**
     * True while the ad covers the screen, so a pause it causes can be told apart.
     */
    public static boolean isShowing;
    private static AppOpenAd appOpenAd;

    public static void load(Context context) {
        // An ad already held or a pro user means no request, so at most one ad is kept and pro
        // users cause no ad traffic.
        if (appOpenAd != null || AppPreferences.isPro(context)) {
            return;
        }
        // The request comes from BannerAd.request, so the Settings ad-network choice applies to
        // this ad as well.
        AppOpenAd.load(context, AD_UNIT_ID, BannerAd.request(context),
                new AppOpenAd.AppOpenAdLoadCallback() {
                    @Override
                    public void onAdLoaded(AppOpenAd ad) {
                        appOpenAd = ad;
                    }

                    @Override
                    public void onAdFailedToLoad(LoadAdError loadAdError) {
                        // A failed load is not retried here; the field stays empty until the next
                        // load call tries again.
                        appOpenAd = null;
                    }
                });
    }

    /**
     * Shows the loaded ad and runs onComplete once it is closed or fails to show; without an ad,
     * or for pro users, it runs at once.
     */
    public static void show(Activity activity, Runnable onComplete) {
        // Read into a local so the field can be cleared below while this ad is still shown.
        AppOpenAd ad = appOpenAd;
        if (ad == null || AppPreferences.isPro(activity)) {
            onComplete.run();
            return;
        }
        // Clearing the field first means one ad is never shown twice, and it lets the load call in
        // loadNext pass its null check.
        appOpenAd = null;
        ad.setFullScreenContentCallback(new ShowCallback(onComplete) {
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
