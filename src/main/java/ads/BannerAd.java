/*
 * Builds the main screen's fixed-size banner view and the shared AdRequest that the app-open and
 * interstitial managers also load with, so one Settings choice governs every ad the app asks for.
 */
package ads;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import util.AppPreferences;

/**
 * The main screen's banner, and the ad request that every ad of the app uses.
 */
public class BannerAd {

    private static final String AD_UNIT_ID = "ca-app-pub-3940256099942544/6300978111";

    public static View createView(Activity activity) {
        AdView adView = new AdView(activity);
        adView.setAdUnitId(AD_UNIT_ID);
        adView.setAdSize(AdSize.BANNER);
        // Loading starts as soon as the view is built, before it is attached to any layout.
        adView.loadAd(request(activity));
        return adView;
    }

    /**
     * Follows the ad-network choice from Settings: when it is off, only non-personalised ads
     * ("npa") are asked for.
     */
    public static AdRequest request(Context context) {
        AdRequest.Builder builder = new AdRequest.Builder();
        // When the choice is off, the AdMob adapter gets an extras bundle with npa set to "1";
        // when it is on, the request carries no extras.
        if (!AppPreferences.getAdNetworkChoice(context)) {
            Bundle extras = new Bundle();
            extras.putString("npa", "1");
            builder.addNetworkExtrasBundle(AdMobAdapter.class, extras);
        }
        return builder.build();
    }
}
