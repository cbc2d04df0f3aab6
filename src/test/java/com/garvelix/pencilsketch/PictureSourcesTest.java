/*
 * Robolectric tests for the ways a picture reaches ImageEditingActivity: a file URI loaded, turned
 * and flipped in ImagePreprocessActivity, a stroke drawn in CanvasActivity, and a sample picked in
 * CloudSampleActivity. Pictures pass between screens in static fields,
 * ImagePreprocessActivity.workingBitmap and ImageEditingActivity.sourceBitmap, which the tests
 * read directly; setUp nulls both so that a test sees only its own picture. Where results arrive
 * after setup, the tests call Idle.until with a condition before checking. Each hand-off to the
 * editor is checked through the started intent's hd_width and hd_height extras.
 */
package com.garvelix.pencilsketch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.garvelix.pencilsketch.activities.CanvasActivity;
import com.garvelix.pencilsketch.activities.CloudSampleActivity;
import com.garvelix.pencilsketch.activities.ImageEditingActivity;
import com.garvelix.pencilsketch.activities.ImagePreprocessActivity;
import com.garvelix.pencilsketch.activities.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class PictureSourcesTest {

    @Before
    public void setUp() {
        // Both static fields outlive an activity and a test; nulling them lets preprocess() wait
        // for this test's own load and keeps an earlier hand-off from passing the editor checks.
        ImagePreprocessActivity.workingBitmap = null;
        ImageEditingActivity.sourceBitmap = null;
    }

    /**
     * Builds the screen with the URI as intent data and returns only once a working picture has
     * been set.
     */
    private static ImagePreprocessActivity preprocess(Uri uri) throws InterruptedException {
        ImagePreprocessActivity activity = Robolectric.buildActivity(ImagePreprocessActivity.class,
                new Intent().setData(uri)).setup().get();
        Idle.until(() -> ImagePreprocessActivity.workingBitmap != null);
        return activity;
    }

    @Test
    public void preprocessTurnsAndFlipsThenHandsTheHdSizeToTheEditor() throws Exception {
        // A 40×30 white picture with one red pixel at (0, 0), saved as lossless PNG so the red
        // survives, lets each turn and flip be traced by where the red lands.
        Bitmap picture = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.WHITE);
        picture.setPixel(0, 0, Color.RED);
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "picked.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        ImagePreprocessActivity activity = preprocess(Uri.fromFile(file));

        // Turning right makes the picture 30 wide and 40 tall and moves (x, y) to (29 − y, x), so
        // the red goes from (0, 0) to (29, 0).
        activity.findViewById(R.id.btn_rotate_right).performClick();
        Bitmap turned = ImagePreprocessActivity.workingBitmap;
        assertEquals(30, turned.getWidth());
        assertEquals(Color.RED, turned.getPixel(29, 0));
        // A vertical flip maps y to 39 − y: the red moves from (29, 0) to (29, 39).
        activity.findViewById(R.id.btn_flip_vertical).performClick();
        // The field is read again after each click, so every turn or flip must update it.
        assertEquals(Color.RED, ImagePreprocessActivity.workingBitmap.getPixel(29, 39));
        // A horizontal flip maps x to 29 − x: the red moves from (29, 39) to (0, 39).
        activity.findViewById(R.id.btn_flip_horizontal).performClick();
        assertEquals(Color.RED, ImagePreprocessActivity.workingBitmap.getPixel(0, 39));

        ShadowActivity shadow = shadowOf(activity);
        // Accepting hands the edited picture on: the extras carry its size after turning, 30 by 40
        // rather than the loaded 40 by 30, and sourceBitmap holds the same pixels with the red
        // still at (0, 39).
        shadow.clickMenuItem(R.id.action_accept);
        Intent editor = shadow.getNextStartedActivity();
        assertEquals(ImageEditingActivity.class.getName(), editor.getComponent().getClassName());
        assertEquals(30, editor.getIntExtra("hd_width", 0));
        assertEquals(40, editor.getIntExtra("hd_height", 0));
        assertEquals(Color.RED, ImageEditingActivity.sourceBitmap.getPixel(0, 39));
    }

    @Test
    public void preprocessWithoutAPictureOrWithABrokenOneClosesWithTheMessage() throws Exception {
        // Without intent data there is no picture, and the screen finishes during setup with the
        // failure message.
        ImagePreprocessActivity none = Robolectric.buildActivity(ImagePreprocessActivity.class).setup().get();
        assertTrue(none.isFinishing());
        assertEquals(none.getString(R.string.img_process_fail), ShadowToast.getTextOfLatestToast());

        // Cleared so the second check cannot pass on the first case's toast, which has the same
        // text.
        ShadowToast.reset();
        File broken = new File(RuntimeEnvironment.getApplication().getCacheDir(), "broken.png");
        // A zero-byte file cannot be decoded; the wait ends once the screen finishes after the
        // failed load.
        new FileOutputStream(broken).close();
        ImagePreprocessActivity failed = Robolectric.buildActivity(ImagePreprocessActivity.class,
                new Intent().setData(Uri.fromFile(broken))).setup().get();
        Idle.until(failed::isFinishing);
        assertEquals(failed.getString(R.string.img_process_fail), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aStrokeDrawnOnTheCanvasReachesTheEditor() throws Exception {
        CanvasActivity canvas = Robolectric.buildActivity(CanvasActivity.class).setup().get();
        View drawingView = canvas.findViewById(R.id.drawing_view);
        // The view has no size before layout; waiting for a width lets the stroke fall inside the
        // view and gives the hd_width check a real value.
        Idle.until(() -> drawingView.getWidth() > 0);
        long now = SystemClock.uptimeMillis();
        // A horizontal stroke along y = 50 from x = 20 through 60 to 100, sent as down, move and
        // up with one time stamp.
        drawingView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 20, 50, 0));
        drawingView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 60, 50, 0));
        drawingView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 100, 50, 0));

        shadowOf(canvas).clickMenuItem(R.id.action_accept);
        Intent editor = shadowOf(canvas).getNextStartedActivity();
        // The drawing is handed on at the view's own width.
        assertEquals(drawingView.getWidth(), editor.getIntExtra("hd_width", 0));
        Bitmap drawing = ImageEditingActivity.sourceBitmap;
        // (60, 50) lies on the stroke and must be dark in red; (60, 10) lies 40 pixels above it
        // and must stay pure white.
        assertTrue(Color.red(drawing.getPixel(60, 50)) < 128);
        assertEquals(Color.WHITE, drawing.getPixel(60, 10));
    }

    @Test
    public void aTappedSampleLoadsInPreprocessAndLeavingANotificationLaunchOpensMain() throws Exception {
        // Opened as if from a notification, which decides what leaving the screen does below.
        CloudSampleActivity samples = Robolectric.buildActivity(CloudSampleActivity.class,
                new Intent().putExtra("fromNotification", true)).setup().get();
        // Tapping a sample starts preprocess with the sample's URI as data; loading it through
        // preprocess() must give a picture 240 pixels wide.
        samples.findViewById(R.id.sample_2).performClick();
        Intent next = shadowOf(samples).getNextStartedActivity();
        assertEquals(ImagePreprocessActivity.class.getName(), next.getComponent().getClassName());
        preprocess(next.getData());
        assertEquals(240, ImagePreprocessActivity.workingBitmap.getWidth());

        // Leaving a screen opened from a notification must start MainActivity and finish the
        // samples screen.
        samples.onBackPressed();
        assertEquals(MainActivity.class.getName(),
                shadowOf(samples).getNextStartedActivity().getComponent().getClassName());
        assertTrue(samples.isFinishing());
    }
}
