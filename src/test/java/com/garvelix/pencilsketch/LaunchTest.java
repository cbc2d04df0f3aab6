/*
 * Starts the splash screen with a launcher intent and checks which activity it opens. Free and
 * owned-pro launches lead to MainActivity. A notification extra leads to the samples screen, and a
 * plain pause and resume leads to MainActivity with timerCanceled set. Billing test state is reset
 * after each test.
 */
package com.garvelix.pencilsketch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.android.billingclient.api.BillingClient;
import com.garvelix.pencilsketch.activities.CloudSampleActivity;
import com.garvelix.pencilsketch.activities.MainActivity;
import com.garvelix.pencilsketch.activities.SplashScreenActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import billing.BillingManager;
import util.AppPreferences;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    private static Intent launcher() {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.setPackage("com.garvelix.pencilsketch");
        return intent;
    }

    private static Intent launch(Intent intent) throws InterruptedException {
        // launch waits for the splash to start something, since the choice is made after
        // asynchronous work. The one-element array lets the lambda pass out the intent it took.
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class, intent).setup().get();
        ShadowActivity shadow = shadowOf(splash);
        Intent[] next = new Intent[1];
        Idle.until(() -> (next[0] = shadow.getNextStartedActivity()) != null);
        return next[0];
    }

    @After
    public void tearDown() {
        // Undoes billing state such as products owned through ownProductForTest, so one test's
        // purchase does not reach the next.
        BillingClient.resetForTest();
    }

    @Test
    public void freeLaunchOpensMainAfterTheInterstitial() throws Exception {
        Intent next = launch(launcher());
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertFalse(AppPreferences.isPro(RuntimeEnvironment.getApplication()));
        // After a free launch the stored ad choice is expected to be true.
        assertTrue(AppPreferences.getAdNetworkChoice(RuntimeEnvironment.getApplication()));
    }

    @Test
    public void ownedProLaunchOpensMainAsPro() throws Exception {
        // Owning the pro product before launch is expected to leave the stored pro flag set.
        BillingClient.ownProductForTest(BillingManager.PRO_PRODUCT_ID);
        Intent next = launch(launcher());
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(AppPreferences.isPro(RuntimeEnvironment.getApplication()));
    }

    @Test
    public void notificationLaunchOpensTheSamples() throws Exception {
        // The "sample" notification extra sends the launch to the samples screen, marked with
        // fromNotification.
        Intent next = launch(launcher().putExtra("notification", "sample"));
        assertEquals(CloudSampleActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("fromNotification", false));
    }

    @Test
    public void aPauseNotCausedByAnAdOpensMainOnResume() {
        ActivityController<SplashScreenActivity> controller =
                Robolectric.buildActivity(SplashScreenActivity.class, launcher()).setup();
        // The intent is read right after resume with no Idle wait, so the splash is expected to
        // start MainActivity synchronously on resume.
        controller.pause().resume();
        Intent next = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("timerCanceled", false));
    }
}
