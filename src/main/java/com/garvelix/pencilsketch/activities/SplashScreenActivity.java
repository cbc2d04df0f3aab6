/*
 * Runs the launch screen and decides when and where to go next. A normal launch waits for the
 * billing connection. Non-pro users then go through the consent flow, after which startAdsAndTimer
 * initializes ads on a background thread and starts InterstitialPollTask. That task opens
 * MainActivity at once for pro users, through the interstitial's callback once an ad is loaded, or
 * after about seven ticks. A launch with a notification extra skips consent and opens the cloud
 * sample after 1.2 s. pendingTask, timerCanceled and launched are shared by the timer, the consent
 * callbacks and the pause and resume callbacks.
 */
package com.garvelix.pencilsketch.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.garvelix.pencilsketch.R;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.ump.FormError;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

import ads.AppOpenAdManager;
import ads.ConsentManager;
import ads.InterstitialAdManager;
import billing.BillingManager;
import util.AppPreferences;

public class SplashScreenActivity extends Activity {

    /**
     * Timer task currently waiting to navigate; onPause cancels it, and each scheduleNavigation
     * call replaces it.
     */
    private TimerTask pendingTask;
    /**
     * True once a pause that was not caused by an ad cancelled the pending task. onResume then
     * opens MainActivity directly (the cloud sample on a notification launch), and the value is
     * passed to MainActivity as an extra.
     */
    private boolean timerCanceled;
    /**
     * Guards startAdsAndTimer, so ads are initialized and the poll timer is started only once,
     * even though both the consent callback and the canRequestAds check in requestConsentInfo can
     * call it.
     */
    private final AtomicBoolean launched = new AtomicBoolean(false);

    /**
     * Passes timerCanceled to MainActivity, then finishes the splash 300 ms later from a separate
     * Timer instead of at once.
     */
    private void openMainActivity() {
        Intent intent = new Intent(this, MainActivity.class);
        intent.putExtra("timerCanceled", timerCanceled);
        startActivity(intent);

        Timer mTimer = new Timer();
        mTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                finish();
            }
        }, 300);
    }

    private void openCloudSampleFromNotification() {
        Intent intent = new Intent(this, CloudSampleActivity.class);
        intent.putExtra("fromNotification", true);
        startActivity(intent);
        finish();
    }

    /**
     * A notification launch opens the cloud sample after 1200 ms on the UI thread. Otherwise
     * InterstitialPollTask runs first at 1500 ms and then every 1000 ms, unless a pause already
     * cancelled the timer; in that case onResume does the navigation instead.
     */
    private void scheduleNavigation(boolean fromNotification) {
        Timer mTimer = new Timer();
        if (fromNotification) {
            pendingTask = new TimerTask() {
                @Override
                public void run() {
                    runOnUiThread(this::openCloudSample);
                }

                private void openCloudSample() {
                    openCloudSampleFromNotification();
                }
            };
            mTimer.schedule(pendingTask, 1200);
        } else {
            if (!timerCanceled) {
                pendingTask = new InterstitialPollTask();
                mTimer.schedule(pendingTask, 1500, 1000);
            }
        }
    }

    private void applyBannerInsets() {
        View bannerText = findViewById(R.id.banner_text_view);
        ViewCompat.setOnApplyWindowInsetsListener(bannerText, (view, windowInsets) -> applyInsetMargins(view, windowInsets));
    }

    /**
     * gatherConsent reports through onConsentFlowFinished, while canRequestAds may already be true
     * before that flow ends. Both paths lead to startAdsAndTimer, whose flag turns the second call
     * into a no-op.
     */
    private void requestConsentInfo() {
        ConsentManager consentManager = ConsentManager.getInstance(getApplicationContext());
        consentManager.gatherConsent(
                this,
                this::onConsentFlowFinished);

        if (consentManager.canRequestAds()) {
            startAdsAndTimer();
        }
    }

    /**
     * Worked cases: pro with a stored true choice sets it to false; pro with false returns; free
     * with no stored choice sets true; free with any stored choice keeps it.
     */
    private void syncPrivacySetting() {
        boolean adNetworkChoice;
        // pro version: switch the choice off; free version: switch it on
        if (AppPreferences.isPro(this)) {
            if (!AppPreferences.getAdNetworkChoice(this)) {
                return;
            }
            adNetworkChoice = false;
        } else {
            if (AppPreferences.hasAdNetworkChoice(this)) {
                return;
            }
            adNetworkChoice = true;
        }
        AppPreferences.setAdNetworkChoice(this, adNetworkChoice);
    }

    /**
     * Sets the banner text's margins to the system bar insets and consumes them; the cast needs
     * MarginLayoutParams.
     */
    private static WindowInsetsCompat applyInsetMargins(View view, WindowInsetsCompat windowInsets) {
        Insets insets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars());

        ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
        mlp.leftMargin = insets.left;
        mlp.bottomMargin = insets.bottom;
        mlp.rightMargin = insets.right;
        mlp.topMargin = insets.top;
        view.setLayoutParams(mlp);

        return WindowInsetsCompat.CONSUMED;
    }

    /**
     * An error from the consent flow is only logged; ads and the timer start either way.
     */
    private void onConsentFlowFinished(FormError formError) {
        if (formError != null) {
            Log.w("GoogleMobileAdsConsentManager", String.format("%s: %s",
                    formError.getErrorCode(), formError.getMessage()));
        }
        startAdsAndTimer();
    }

    private static void onMobileAdsInitialized(InitializationStatus initializationStatus) {
        // nothing to do
    }

    private void loadAds() {
        AppOpenAdManager.load(this);
        InterstitialAdManager.load(this);
    }

    /**
     * Called on a background thread: MobileAds.initialize runs there, while loading the ads is
     * posted back to the UI thread.
     */
    private void initializeAds() {
        MobileAds.initialize(this, SplashScreenActivity::onMobileAdsInitialized);
        runOnUiThread(this::loadAds);
    }

    private static void noOp() {
        // no-op
    }

    /**
     * Polls once a second for a loaded interstitial. ticks is counted on the timer thread before
     * the UI runnable reads it. With the first run at 1500 ms, waiting gives up at the seventh
     * tick, around 7500 ms. The waiting branch returns before cancel(), so the task keeps running.
     */
    private class InterstitialPollTask extends TimerTask {

        private int ticks = 0;

        @Override
        public void run() {
            ticks++;
            runOnUiThread(new Runnable() {

                @Override
                public void run() {

                    if (AppPreferences.isPro(SplashScreenActivity.this)) {

                        // pro version: open MainActivity directly
                        navigateToMain();

                    } else if (InterstitialAdManager.isAdLoaded(SplashScreenActivity.this)) {

                        // show the interstitial, then navigate to MainActivity
                        InterstitialAdManager.show(
                                SplashScreenActivity.this,
                                this::navigateToMain);

                    } else if (ticks < 7) {

                        // keep waiting for the ad
                        return;

                    } else {

                        // open MainActivity
                        navigateToMain();

                    }

                    // Resolves to the enclosing TimerTask's cancel, which stops further polls once
                    // navigation has started.
                    cancel();
                }

                private void navigateToMain() {
                    openMainActivity();
                }

            });

        }

    }

    private void loadAppOpenAd() {
        AppOpenAdManager.load(this);
    }

    /**
     * Notification variant of initializeAds: after MobileAds.initialize is called on this
     * background thread, only the app-open ad is loaded, on the UI thread.
     */
    private void initAdsAndLoadAppOpen() {
        MobileAds.initialize(this, SplashScreenActivity::onMobileAdsInitialized);
        runOnUiThread(this::loadAppOpenAd);
    }

    /**
     * Pro users skip consent and go straight to the poll timer, which navigates on its first tick
     * at 1500 ms.
     */
    private void onBillingReady() {
        if (AppPreferences.isPro(this)) {
            scheduleNavigation(false);
            return;
        }
        requestConsentInfo();
    }

    private void startAdsAndTimer() {
        // Atomically set the flag to true and get the previous value.
        // If it was true, another thread has already called this method.
        if (launched.getAndSet(true)) {
            return;
        }
        // initialize ads without UI blockage
        new Thread(this::initializeAds).start();
        // run regardless ads initialization completed or not
        scheduleNavigation(false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_splash_screen);
        applyBannerInsets();

        ImageEditingActivity.exitConfirmed = true;
        timerCanceled = false;

        syncPrivacySetting();

        Bundle bundle = getIntent().getExtras();
        // Only the presence of the key matters, not its value. For free users, billing is started
        // with a listener that does nothing, and only the app-open ad is loaded. Any exception is
        // logged, and navigation is still scheduled.
        if (bundle != null && bundle.containsKey("notification")) {
            if (!AppPreferences.isPro(this)) {
                try {
                    BillingManager billingManager = BillingManager.getInstance(this);
                    billingManager.setOnReadyListener(SplashScreenActivity::noOp);
                    billingManager.startConnection(this);

                    new Thread(this::initAdsAndLoadAppOpen).start();
                } catch (Exception e) {
                    Log.i("WeirdException", e.toString());
                }
            }
            scheduleNavigation(true);
        } else {
            // On a normal launch, navigation starts only from the billing ready callback, in
            // onBillingReady.
            BillingManager billingManager = BillingManager.getInstance(this);
            billingManager.setOnReadyListener(this::onBillingReady);
            billingManager.startConnection(this);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // A pause caused by a showing ad keeps the timer running. Any other pause cancels it and
        // sets timerCanceled so onResume opens the next screen at once.
        if (!InterstitialAdManager.isShowing && !AppOpenAdManager.isShowing) {
            if (pendingTask != null) {
                pendingTask.cancel();
            }
            timerCanceled = true;
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // This branch runs only after a pause cancelled the timer, and it checks the same
        // notification extra that onCreate used to choose the target.
        if (timerCanceled) {
            // Go to the notification's target, or else to main activity, if it was canceled
            if (getIntent().hasExtra("notification")) {
                openCloudSampleFromNotification();
            } else {
                openMainActivity();
            }
        }
    }

}
