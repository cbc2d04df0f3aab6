/*
 * Runs a caller's action either straight away or after an interstitial closes, depending on the
 * stored pro flag and whether an ad is ready.
 */
package gate;

import android.app.Activity;

import ads.InterstitialAdManager;
import util.AppPreferences;

/**
 * Runs an action behind an interstitial: free users with a loaded ad see it first, and the action
 * runs once it is dismissed. Otherwise the action runs at once.
 */
public class ActionGate {

    public static void proceed(Activity activity, Runnable action) {
        // The pro check comes first, so for pro users the && short-circuits and the ad manager is
        // never asked whether an ad is loaded.
        if (!AppPreferences.isPro(activity) && InterstitialAdManager.isAdLoaded(activity)) {
            InterstitialAdManager.show(activity, action);
        } else {
            action.run();
        }
    }
}
