/*
 * Robolectric tests that drive MainActivity through its buttons, menu and permission callbacks and
 * check which screen each action starts. setUp builds a fully resumed activity, checks that
 * startup asked for a permission with request code 5000, and empties the queue of started intents,
 * so each test reads through ShadowActivity only the intents its own actions produce. Picker and
 * camera results are fed back with receiveResult. Billing runs through the BillingClient stub,
 * whose owned products and last flow id are static and are therefore cleared in tearDown.
 * FileProvider's static root cache is likewise emptied before each activity is built.
 */
package com.garvelix.pencilsketch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.MenuItem;
import android.widget.LinearLayout;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;

import com.android.billingclient.api.BillingClient;
import com.garvelix.pencilsketch.activities.CanvasActivity;
import com.garvelix.pencilsketch.activities.ImagePreprocessActivity;
import com.garvelix.pencilsketch.activities.MainActivity;
import com.garvelix.pencilsketch.activities.MoreAppsActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Map;

import billing.BillingManager;
import util.AppPreferences;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    /**
     * Kept so tests can move the activity through pause, resume and recreate after setup.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    /**
     * Shadow of the activity built in setUp; it records started intents and feeds back activity
     * results.
     */
    private ShadowActivity shadow;

    @Before
    public void setUp() throws Exception {
        // FileProvider caches its roots, and each test has a new data folder.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
        // setup() takes the activity through create, start, resume and visible, so the buttons,
        // menu and ad container exist before any test runs.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        shadow = shadowOf(activity);
        // Startup must have requested a permission with code 5000, the same code whose denial the
        // permission test expects to pass without a message.
        assertEquals(5000, shadow.getLastRequestedPermission().requestCode);
        // Intents queued during startup are dropped so that a test's first getNextStartedActivity
        // returns what its own action started.
        shadow.clearNextStartedActivities();
    }

    /** The menu as the action bar shows it. */
    private MenuItem proBadge() {
        Toolbar actionBar = activity.findViewById(androidx.appcompat.R.id.action_bar);
        return actionBar.getMenu().findItem(R.id.pro_badge);
    }

    @After
    public void tearDown() {
        // BillingClient keeps owned products and the last flow id in static fields, so without
        // this a product owned in one test would make later tests run as pro.
        BillingClient.resetForTest();
    }

    private String startedClass() {
        // Pops a started intent; if nothing was started it gets null and this line throws, failing
        // the test.
        return shadow.getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void freeUserSeesTheBannerUntilProThenTheBadge() {
        LinearLayout adContainer = activity.findViewById(R.id.adView_container);
        // A free user gets one child in the container, the banner view; the AdView stub draws
        // nothing, so only the child count is checked.
        assertEquals(1, adContainer.getChildCount());
        assertFalse(proBadge().isVisible());

        // Order matters: the stub must own the product before the BillingManager singleton
        // connects, because the stub answers the connection and purchase query at once with what
        // it owns at that moment; pausing and resuming then reruns the activity's resume path, and
        // idling the main looper runs work posted by invalidateOptionsMenu before the container
        // and badge are checked.
        BillingClient.ownProductForTest(BillingManager.PRO_PRODUCT_ID);
        BillingManager.getInstance(activity).startConnection(activity);
        controller.pause().resume();
        activity.invalidateOptionsMenu();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, adContainer.getChildCount());
        assertTrue(proBadge().isVisible());
        // The info item still starts InfoActivity once the pro badge shows; the class is compared
        // by its full name.
        shadow.clickMenuItem(R.id.btn_info);
        assertEquals("com.garvelix.pencilsketch.activities.InfoActivity", startedClass());
    }

    @Test
    public void galleryPickOpensPreprocessAndBackingOutDoesNothing() {
        activity.findViewById(R.id.btn_gallery).performClick();
        Intent picker = shadow.getNextStartedActivityForResult().intent;
        // ACTION_PICK_IMAGES is the system photo picker action.
        assertEquals(MediaStore.ACTION_PICK_IMAGES, picker.getAction());
        // Clearing first means the null check below sees only what handling the cancelled result
        // starts.
        shadow.clearNextStartedActivities();
        shadow.receiveResult(picker, Activity.RESULT_CANCELED, null);
        assertNull(shadow.getNextStartedActivity());

        activity.findViewById(R.id.btn_gallery).performClick();
        picker = shadow.getNextStartedActivityForResult().intent;
        Uri picked = Uri.parse("content://media/picker/0/1");
        // The picked URI goes back as the result's data and must reach ImagePreprocessActivity
        // unchanged as its intent data.
        shadow.receiveResult(picker, Activity.RESULT_OK, new Intent().setData(picked));
        Intent next = shadow.getNextStartedActivity();
        assertEquals(ImagePreprocessActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(picked, next.getData());
    }

    @Test
    public void cameraCapturesIntoAnEmptyFileThenOpensPreprocess() {
        activity.findViewById(R.id.btn_camera).performClick();
        Intent camera = shadow.getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The capture target is a content URI under the app's FileProvider authority rather than a
        // file URI, since a content URI is what another app can be given access to.
        assertEquals("com.garvelix.pencilsketch.FileProvider", output.getAuthority());
        // Exactly one file exists in the external Pictures folder and it is empty, so the click
        // creates the target before the camera starts.
        File[] files = activity.getExternalFilesDir("Pictures").listFiles();
        assertEquals(1, files.length);
        assertEquals(0, files[0].length());

        // The camera result carries no data, so the preprocess intent can only take its URI from
        // the one the activity kept at launch.
        shadow.receiveResult(camera, Activity.RESULT_OK, null);
        Intent next = shadow.getNextStartedActivity();
        assertEquals(ImagePreprocessActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(output, next.getData());

        activity.findViewById(R.id.btn_camera).performClick();
        camera = shadow.getNextStartedActivityForResult().intent;
        // recreate() replaces the activity while the camera is out; the new instance, reached
        // through controller.get(), must still know the output URI to pass on.
        controller.recreate();
        shadowOf(controller.get()).receiveResult(camera, Activity.RESULT_OK, null);
        assertEquals(camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT),
                shadow.getNextStartedActivity().getData());
    }

    @Test
    public void callToActionStartsTheProPurchaseWhichStaysUnpaid() {
        activity.findViewById(R.id.call_to_action_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // After idling, the stub's lastFlowProductId shows which product the flow was launched
        // for; the stub never reports a finished purchase, so the pro flag must stay off.
        assertEquals(BillingManager.PRO_PRODUCT_ID, BillingClient.lastFlowProductId);
        assertFalse(AppPreferences.isPro(activity));
    }

    @Test
    public void moreAppsOpenTheirStoreListings() {
        activity.findViewById(R.id.btn_more_apps).performClick();
        assertEquals(MoreAppsActivity.class.getName(), startedClass());
        // Robolectric records started intents without launching them, so the more-apps screen is
        // built here directly.
        MoreAppsActivity moreApps = Robolectric.buildActivity(MoreAppsActivity.class).setup().get();
        moreApps.findViewById(R.id.iv_sketch_master).performClick();
        // With Robolectric's default of not checking for a matching activity, the market: listing
        // is started and succeeds.
        assertEquals("market://details?id=com.example.sketchmaster",
                shadowOf(moreApps).getNextStartedActivity().getDataString());

        // Without a store app the listing opens on the web.
        shadowOf(moreApps.getApplication()).checkActivities(true);
        String web = "https://play.google.com/store/apps/details?id=com.example.sketchmaster";
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser";
        shadowOf(moreApps.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_VIEW, Uri.parse(web)), browser);
        // A second view for the same listing, clicked after the change so it takes the fallback
        // path.
        moreApps.findViewById(R.id.btn_sketch_master).performClick();
        assertEquals(web, shadowOf(moreApps).getNextStartedActivity().getDataString());
    }

    @Test
    public void storagePermissionDeniedShowsTheMessageGrantedRunsTheAction() {
        // Results are fed in directly with short permission names, so the expected outcome rests
        // only on the request code and grant result; denying code 5000, the startup request, must
        // show no toast.
        activity.onRequestPermissionsResult(5000, new String[]{"n"},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertNull(ShadowToast.getLatestToast());
        // Denying code 1000 must show the storage message and start nothing.
        activity.onRequestPermissionsResult(1000, new String[]{"w"},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(activity.getString(R.string.storage_permission_denied_message),
                ShadowToast.getTextOfLatestToast());
        assertNull(shadow.getNextStartedActivity());
        // Granting code 3000 must open CanvasActivity.
        activity.onRequestPermissionsResult(3000, new String[]{"w"},
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(CanvasActivity.class.getName(), startedClass());
    }
}
