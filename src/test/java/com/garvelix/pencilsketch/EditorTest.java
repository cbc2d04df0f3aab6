/*
 * Drives the image editor under Robolectric using a 24×24 source with a dark square and a colour
 * gradient around it. Each test clicks the editor's buttons, waits through Idle.until for the
 * background work to show up, and checks the result. It checks the preview bitmap, MediaStore
 * rows, toasts, shown dialogs and started activities. Static editor fields are reset in setUp
 * because they persist across tests in the same JVM.
 */
package com.garvelix.pencilsketch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.SeekBar;

import com.dsphotoeditor.sdk.activity.DsPhotoEditorActivity;
import com.garvelix.pencilsketch.activities.ImageEditingActivity;
import com.garvelix.pencilsketch.activities.ShareActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import util.AppPreferences;
import util.ImageStorage;

@RunWith(RobolectricTestRunner.class)
public class EditorTest {

    /**
     * The 0 entry stands for no radio button; applyFilter clears the group for it. Together with
     * the five ids that gives six choices per apply button.
     */
    private static final int[] CHOICES = {0, R.id.radioButtonTexturedSketch,
            R.id.radioButtonBlendedSketch, R.id.radioButtonSoftSketch,
            R.id.radioButtonContrastSketch, R.id.radioButtonInvertedBlend};

    private ImageEditingActivity editor;
    private ShadowActivity shadow;

    @Before
    public void setUp() {
        // Pixels 7..16 on both axes form a 10×10 square of one colour. The rest varies in red with
        // x and in blue with y, so filters have edges and gradients to act on.
        Bitmap source = Bitmap.createBitmap(24, 24, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < 24; y++) {
            for (int x = 0; x < 24; x++) {
                boolean inSquare = x > 6 && x < 17 && y > 6 && y < 17;
                source.setPixel(x, y, inSquare ? Color.rgb(30, 60, 20) : Color.rgb(200 - 6 * x, 120, 40 + 8 * y));
            }
        }
        // The static fields are set before the activity is built, because setup() runs its
        // creation steps immediately.
        ImageEditingActivity.sourceBitmap = source;
        ImageEditingActivity.exitConfirmed = false;
        editor = Robolectric.buildActivity(ImageEditingActivity.class).setup().get();
        shadow = shadowOf(editor);
    }

    private Bitmap preview() {
        // Reads the bitmap currently shown in the preview ImageView. applyFilter relies on that
        // object being replaced when a filter finishes.
        return ((BitmapDrawable) ((ImageView) editor.findViewById(R.id.imgView)).getDrawable()).getBitmap();
    }

    private static int[] pixels(Bitmap bitmap) {
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        // Stride equals width, so pixel (x, y) is at index y * width + x.
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        return pixels;
    }

    private Bitmap applyFilter(int button, int choice) throws InterruptedException {
        Bitmap before = preview();
        RadioGroup filterGroup = editor.findViewById(R.id.filterOption);
        // check() selects the filter variant. clearCheck() leaves none selected, for the 0 choice.
        if (choice == 0) filterGroup.clearCheck(); else filterGroup.check(choice);
        editor.findViewById(button).performClick();
        // The wait compares object identity, so it ends when a new bitmap is set even if its
        // pixels happen to match the old ones.
        Idle.until(() -> preview() != before);
        return preview();
    }

    @Test
    public void twelveFiltersGiveTwelveDifferentSketchesAndTheSliderBlendsBack() throws Exception {
        List<int[]> results = new ArrayList<>();
        results.add(pixels(ImageEditingActivity.sourceBitmap));
        // Two buttons times six choices give twelve results. Each must differ from the source and
        // from every earlier result.
        for (int button : new int[]{R.id.btn_apply_color, R.id.btn_apply_grayscale}) {
            for (int choice : CHOICES) {
                int[] result = pixels(applyFilter(button, choice));
                for (int[] other : results) assertFalse(Arrays.equals(other, result));
                results.add(result);
            }
        }
        // The last result is the grayscale apply with the last choice.
        int[] filtered = results.get(results.size() - 1);
        ((SeekBar) editor.findViewById(R.id.seekBar)).setProgress(50);
        // Pixel (3,3) lies outside the square, where the source green is 120.
        int half = preview().getPixel(3, 3);
        // Index 3*24+3 = 75 assumes the preview keeps the 24-pixel row width. At progress 50 the
        // green is expected halfway between source and filtered, within 1.
        int expected = (Color.green(results.get(0)[3 * 24 + 3]) + Color.green(filtered[3 * 24 + 3])) / 2;
        assertEquals(expected, Color.green(half), 1);
    }

    /** The relative paths of the images in MediaStore. */
    private List<String> savedImages() {
        List<String> paths = new ArrayList<>();
        // Queries only RELATIVE_PATH, so the list tells where each image went and how many exist.
        try (Cursor cursor = editor.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Images.Media.RELATIVE_PATH}, null, null, null)) {
            while (cursor.moveToNext()) paths.add(cursor.getString(0));
        }
        return paths;
    }

    private static int promptsShown(Activity activity) {
        int count = 0;
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // A dialog counts as the rate prompt when its title matches rate_title. Other shown
            // dialogs, such as progress dialogs, are ignored.
            if (activity.getString(R.string.rate_title).equals(
                    String.valueOf(shadowOf((AlertDialog) dialog).getTitle()))) count++;
        }
        return count;
    }

    @Test
    public void publicSaveInsertsAnImageAndPromptsForARatingOnce() throws Exception {
        editor.findViewById(R.id.btn_save_public).performClick();
        Idle.until(() -> editor.getString(R.string.img_saved).equals(ShadowToast.getTextOfLatestToast()));
        // One save should produce exactly one row, under Pictures/Pencil Sketch.
        assertEquals(Arrays.asList("Pictures/Pencil Sketch"), savedImages());
        assertEquals(1, promptsShown(editor));

        // Clearing toasts makes the next wait end on the second save's toast rather than the
        // first.
        ShadowToast.reset();
        editor.findViewById(R.id.btn_save_public).performClick();
        Idle.until(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(2, savedImages().size());
        // A second row exists but the prompt count stays 1, matching the one-time flag in
        // AppPreferences.
        assertEquals(1, promptsShown(editor));
    }

    @Test
    public void proSavesAtTheFullHdSize() throws Exception {
        // Pro is stored before the editor is rebuilt, and the new activity reads the hd_width and
        // hd_height extras.
        AppPreferences.setPro(editor, true);
        editor = Robolectric.buildActivity(ImageEditingActivity.class,
                new Intent().putExtra("hd_width", 60).putExtra("hd_height", 48)).setup().get();
        editor.findViewById(R.id.btn_save_public).performClick();
        Idle.until(() -> editor.getString(R.string.img_saved).equals(ShadowToast.getTextOfLatestToast()));
        try (Cursor cursor = editor.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Images.Media._ID}, null, null, null)) {
            cursor.moveToFirst();
            Uri saved = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, cursor.getLong(0));
            Bitmap image = BitmapFactory.decodeStream(editor.getContentResolver().openInputStream(saved));
            // The saved picture is expected at the 60×48 extras size, not at the 24×24 preview
            // size.
            assertEquals(60, image.getWidth());
            assertEquals(48, image.getHeight());
        }
    }

    @Test
    public void temporarySaveIsDeletedWhenTheEditorIsLeft() throws Exception {
        editor.findViewById(R.id.btn_save_cache).performClick();
        // Waits until the latest dialog exists and has been dismissed, taken here as the cache
        // save having finished.
        Idle.until(() -> ShadowDialog.getLatestDialog() != null && !ShadowDialog.getLatestDialog().isShowing());
        assertEquals(1, savedImages().size());
        // A temporary save is expected to show no toast.
        assertNull(ShadowToast.getTextOfLatestToast());

        editor.findViewById(R.id.btn_back).performClick();
        // Pressing back is expected to remove the temporary MediaStore row and finish the editor.
        assertEquals(0, savedImages().size());
        assertTrue(editor.isFinishing());
    }

    @Test
    public void photoEditorGetsASavedCopyItsRefusalChangesNothingAndAResultIsShared() throws Exception {
        editor.findViewById(R.id.btn_edit).performClick();
        // The edit button is expected to start an activity for result, after saving a copy into
        // MediaStore.
        Idle.until(() -> shadow.peekNextStartedActivityForResult() != null);
        Intent edit = shadow.getNextStartedActivityForResult().intent;
        assertEquals(DsPhotoEditorActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals(1, savedImages().size());
        assertEquals("content", edit.getData().getScheme());

        {
            // Building the photo editor with the same intent checks that it finishes with
            // RESULT_CANCELED. The braces limit that activity to this block.
            Activity photoEditor = Robolectric.buildActivity(DsPhotoEditorActivity.class, edit).setup().get();
            assertEquals(Activity.RESULT_CANCELED, shadowOf(photoEditor).getResultCode());
            shadow.receiveResult(edit, Activity.RESULT_CANCELED, null);
            // Clearing started activities makes sure the next getNextStartedActivity sees only
            // what the OK result triggers.
            shadow.clearNextStartedActivities();
        }
        Uri edited = Uri.parse("content://media/external/images/media/77");
        // An OK result carrying an edited content Uri is expected to open ShareActivity with that
        // Uri as its data.
        shadow.receiveResult(edit, Activity.RESULT_OK, new Intent().setData(edited));
        Intent share = shadow.getNextStartedActivity();
        assertEquals(ShareActivity.class.getName(), share.getComponent().getClassName());
        assertEquals(edited, share.getData());

        editor.onBackPressed();
        assertTrue(editor.isFinishing());
    }

    @Test
    public void shareSendsThePictureThroughAChooser() {
        Uri picture = ImageStorage.saveToMediaStore(editor, preview(), "Pencil Sketch");
        ShareActivity share = Robolectric.buildActivity(ShareActivity.class,
                new Intent().setData(picture)).setup().get();
        // shareHandler is called with a null View, which works as long as it ignores its argument.
        share.shareHandler(null);
        Intent chooser = shadowOf(share).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps an ACTION_SEND whose EXTRA_STREAM is the saved picture's Uri.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(picture, send.getParcelableExtra(Intent.EXTRA_STREAM));
    }
}
