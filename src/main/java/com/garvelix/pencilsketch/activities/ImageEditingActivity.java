/*
 * Runs the editing screen for a bitmap that another screen leaves in the static sourceBitmap
 * field: a radio group picks a filter style, and two buttons pick a color or grayscale pipeline
 * for it. Each apply builds a FilterTask subclass whose computeBitmap runs on a one-off background
 * executor, and a main-looper Handler carries the result back to the preview and filteredBitmap;
 * the seek bar then blends that result with sourceBitmap. Save and edit read the bitmap the
 * preview shows and write it in the background, rescaled to the hd size for pro users. Non-public
 * copies are recorded in tempFiles or tempUris, which onBackPressed deletes before leaving.
 */
package com.garvelix.pencilsketch.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.Toast;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.dsphotoeditor.sdk.activity.DsPhotoEditorActivity;
import com.garvelix.pencilsketch.R;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import effects.ColorEffects;
import effects.ImageEffects;
import effects.SketchEffects;
import gate.ActionGate;
import prompt.PromptDialog;
import tones.ToneTable;
import util.AppPreferences;
import util.Dialogs;
import util.ImageStorage;

public class ImageEditingActivity extends Activity {
    /**
     * Shared input image, set by the preprocessing screen before it starts this one. Every filter
     * reads it and the seek bar blends against it; onCreate and onResume close the screen when it
     * is null.
     */
    public static Bitmap sourceBitmap = null;
    /**
     * Static flag checked before the prompt dialog after a public save; onBackPressed resets it to
     * false on every back press.
     */
    public static boolean exitConfirmed;

    /**
     * Last full-strength filter result and the target of the seek-bar blend; it stays null until a
     * filter finishes, so the bar changes nothing before then.
     */
    private Bitmap filteredBitmap;
    /**
     * onActivityResult matches this code to recognise the photo editor's result.
     */
    private final int photoEditorRequestCode = 100;
    private RadioGroup filterGroup;
    private SeekBar strengthSeekBar;
    private ImageView previewView;
    private AlertDialog waitDialog;
    private AlertDialog loadingDialog;
    /**
     * Target save size, taken from the hd_width and hd_height extras and falling back to
     * sourceBitmap's own size; it drives pro rescaling and the large-image check when saving.
     */
    private int hdWidth;
    private int hdHeight;
    /**
     * Built from sourceBitmap by whichever tone-table filter runs first, then reused by the
     * others.
     */
    private ToneTable[] toneTables;
    /**
     * Holds File objects on pre-Q devices and Uri objects (tempUris) on Q and later. onBackPressed
     * deletes them.
     */
    private List<File> tempFiles;
    private List<Uri> tempUris;
    /**
     * When true, back leaves at once without going through ActionGate; set from pro status in
     * onCreate and after any successful activity result.
     */
    private boolean skipConfirm;

    /**
     * Color-button pipeline for the fallback case: the default sketch alone.
     */
    private class OriginalFilterTask extends FilterTask {
        public OriginalFilterTask(Activity activity) {
            super(activity);
        }

        @Override
        protected Bitmap computeBitmap() {
            return ImageEffects.defaultSketch(ImageEditingActivity.this,
                    sourceBitmap);
        }
    }

    /**
     * Grayscale counterpart of the fallback: the default sketch rendered by SketchEffects with its
     * flag set to true, where ContrastSketchFilterTask passes false.
     */
    private class PlainFilterTask extends FilterTask {
        public PlainFilterTask(Activity activity) {
            super(activity);
        }

        @Override
        protected Bitmap computeBitmap() {
            Bitmap image = ImageEffects.defaultSketch(ImageEditingActivity.this,
                    sourceBitmap);
            return SketchEffects.render(ImageEditingActivity.this, image, true);
        }
    }

    private class SoftSketchFilterTask extends FilterTask {
        public SoftSketchFilterTask(Activity activity) {
            super(activity);
        }

        @Override
        protected Bitmap computeBitmap() {
            Bitmap image = SketchEffects.sketch(ImageEditingActivity.this,
                    sourceBitmap, 80, 3);
            image = SketchEffects.shade(image);
            return ImageEffects.postProcess(image);
        }
    }

    private class ContrastSketchFilterTask extends FilterTask {
        public ContrastSketchFilterTask(Activity activity) {
            super(activity);
        }

        @Override
        protected Bitmap computeBitmap() {
            Bitmap image = SketchEffects.sketch(ImageEditingActivity.this,
                    sourceBitmap, 40, 3);
            image = SketchEffects.prepareColor(image);
            image = ColorEffects.colorize(image);
            // Mixes the colorized sketch back into the original at weight 0.6, where
            // ContrastColorFilterTask uses 0.5 and skips the final render.
            image = ImageEffects.blend(sourceBitmap,
                    image, 0.6f);
            image = ImageEffects.adjust(image, -75, 100);
            return SketchEffects.render(ImageEditingActivity.this, image, false);
        }
    }

    private class InvertedSketchFilterTask extends FilterTask {
        public InvertedSketchFilterTask(Activity activity) {
            super(activity);
        }

        @Override
        protected Bitmap computeBitmap() {
            Bitmap image = SketchEffects.prepareColor(sourceBitmap);
            image = SketchEffects.invert(image);
            return SketchEffects.contour(image);
        }
    }

    private class ColorSketchFilterTask extends FilterTask {
        public ColorSketchFilterTask(Activity activity) {
            super(activity);
        }

        @Override
        protected Bitmap computeBitmap() {
            Bitmap image = SketchEffects.sketch(ImageEditingActivity.this,
                    sourceBitmap, 30, 3);
            image = SketchEffects.prepareColor(image);
            return ColorEffects.colorize(image);
        }
    }

    private class ContrastColorFilterTask extends FilterTask {
        public ContrastColorFilterTask(Activity activity) {
            super(activity);
        }

        @Override
        protected Bitmap computeBitmap() {
            Bitmap image = SketchEffects.sketch(ImageEditingActivity.this,
                    sourceBitmap, 40, 3);
            image = SketchEffects.prepareColor(image);
            image = ColorEffects.colorize(image);
            image = ImageEffects.blend(sourceBitmap,
                    image, 0.5f);
            return ImageEffects.adjust(image, -75, 100);
        }
    }

    private class InvertedBlendFilterTask extends FilterTask {
        public InvertedBlendFilterTask(Activity activity) {
            super(activity);
        }

        @Override
        protected Bitmap computeBitmap() {
            Bitmap image = SketchEffects.prepareColor(sourceBitmap);
            ToneTable[] toneTables;
            // Checked on the background thread; the first tone-table filter builds and stores the
            // tables so later applies skip the build.
            if (ImageEditingActivity.this.toneTables == null) {
                toneTables = ImageEffects.buildToneTables(sourceBitmap);
                ImageEditingActivity.this.toneTables =
                        toneTables;
            } else {
                toneTables =
                        ImageEditingActivity.this.toneTables;
            }
            image = SketchEffects.invert(image);
            image = SketchEffects.contour(image);
            return ImageEffects.applyToneTables(toneTables, image);
        }
    }

    private class TextureOverlayFilterTask extends FilterTask {
        public TextureOverlayFilterTask(Activity activity) {
            super(activity);
        }

        @Override
        protected Bitmap computeBitmap() {
            Bitmap image = SketchEffects.sketch(ImageEditingActivity.this,
                    sourceBitmap, 100, 3);
            image = SketchEffects.shade(image);
            image = SketchEffects.outline(image);
            // The texture is scaled to the sketch's exact size, then copied as mutable because a
            // Canvas can only draw into a mutable bitmap.
            Bitmap texture = BitmapFactory.decodeResource(getResources(),
                    R.drawable.pencil_texture);
            texture = Bitmap.createScaledBitmap(texture, image.getWidth(),
                    image.getHeight(), true);
            Bitmap scaledTexture = texture.copy(texture.getConfig(), true);

            // Draw the sketch on top of the paper texture
            Canvas canvas = new Canvas(scaledTexture);
            canvas.drawBitmap(image, 0, 0, null);
            return scaledTexture;
        }
    }

    private class BlendedSketchFilterTask extends FilterTask {
        public BlendedSketchFilterTask(Activity activity) {
            super(activity);
        }

        @Override
        protected Bitmap computeBitmap() {
            Bitmap image = SketchEffects.sketch(ImageEditingActivity.this,
                    sourceBitmap, 80, 3);
            ToneTable[] toneTables;
            if (ImageEditingActivity.this.toneTables == null) {
                toneTables = ImageEffects.buildToneTables(sourceBitmap);
                ImageEditingActivity.this.toneTables =
                        toneTables;
            } else {
                toneTables =
                        ImageEditingActivity.this.toneTables;
            }
            image = SketchEffects.shade(image);
            image = ImageEffects.applyToneTables(toneTables,
                    image);
            return ImageEffects.postProcess(image);
        }
    }

    private class SoftColorFilterTask extends FilterTask {
        public SoftColorFilterTask(Activity activity) {
            super(activity);
        }

        @Override
        protected Bitmap computeBitmap() {
            Bitmap image = SketchEffects.sketch(ImageEditingActivity.this,
                    sourceBitmap, 30, 3);
            ToneTable[] toneTables;
            if (ImageEditingActivity.this.toneTables == null) {
                toneTables = ImageEffects.buildToneTables(sourceBitmap);
                ImageEditingActivity.this.toneTables =
                        toneTables;
            } else {
                toneTables =
                        ImageEditingActivity.this.toneTables;
            }
            image = SketchEffects.prepareColor(image);
            image = ColorEffects.colorize(image);
            return ImageEffects.applyToneTables(toneTables, image);
        }
    }

    private class TexturedSketchFilterTask extends FilterTask {
        public TexturedSketchFilterTask(Activity activity) {
            super(activity);
        }

        @Override
        protected Bitmap computeBitmap() {
            ToneTable[] toneTables;
            if (ImageEditingActivity.this.toneTables == null) {
                toneTables = ImageEffects.buildToneTables(sourceBitmap);
                ImageEditingActivity.this.toneTables =
                        toneTables;
            } else {
                toneTables =
                        ImageEditingActivity.this.toneTables;
            }
            Bitmap image = SketchEffects.sketch(ImageEditingActivity.this,
                    sourceBitmap, 100, 3);
            image = SketchEffects.shade(image);
            image = SketchEffects.outline(image);
            Bitmap texture = BitmapFactory.decodeResource(getResources(),
                    R.drawable.pencil_texture);
            texture = Bitmap.createScaledBitmap(texture, image.getWidth(),
                    image.getHeight(), true);
            Bitmap scaledTexture = texture.copy(texture.getConfig(), true);

            // Draw the sketch on top of the paper texture
            Canvas canvas = new Canvas(scaledTexture);
            canvas.drawBitmap(image, 0, 0, null);
            // Unlike TextureOverlayFilterTask, the textured result is half-blended with the
            // original and then toned by adjust(-30, 30).
            image = ImageEffects.blend(sourceBitmap,
                    scaledTexture, 0.5f);
            return ImageEffects.adjust(image, -30, 30);
        }
    }

    /**
     * Subclasses supply only computeBitmap; execute, runInBackground and showResult move the work
     * off the main thread and bring the result back onto it.
     */
    private abstract class FilterTask {
        /**
         * Held weakly so a running filter does not keep a closed screen in memory; showResult
         * drops the result once the activity is gone or finishing.
         */
        private final WeakReference<Activity> activityRef;

        public FilterTask(Activity activity) {
            activityRef = new WeakReference<>(activity);
        }

        protected abstract Bitmap computeBitmap();

        private void deliverResult(Bitmap result) {
            showResult(result);
        }

        /**
         * Runs on the executor thread, so the wait dialog, the result and the failure dismissal
         * are all posted to the main handler instead of touching views here.
         */
        private void runInBackground(Handler mainHandler) {
            // Posted before computing, so the dialog shows while the filter runs; since every post
            // goes to the same looper queue, the show is handled before the result or the failure
            // dismissal.
            mainHandler.post(this::showWaitDialog);
            try {
                final Bitmap result = computeBitmap();
                mainHandler.post(() -> deliverResult(result));
            } catch (Exception | OutOfMemoryError e) {
                // A failed filter keeps the previous preview and only closes the wait dialog.
                mainHandler.post(waitDialog::dismiss);
            }
        }

        /**
         * Each call makes its own executor, shut down once its task ends. Pressing apply twice runs
         * two tasks in parallel, and whichever finishes last sets the preview.
         */
        protected void execute() {
            ExecutorService executor = Executors.newSingleThreadExecutor();
            Handler handler = new Handler(Looper.getMainLooper());
            executor.execute(() -> runInBackground(handler));
            executor.shutdown();
        }

        /**
         * Main-thread step: ignores the result when the activity is gone; otherwise it closes the
         * wait dialog, stores the result as the new blend target and shows it.
         */
        protected void showResult(Bitmap result) {
            try {
                Activity activity = activityRef.get();
                if (activity == null || activity.isFinishing() || activity.isDestroyed())
                    return;
                if (waitDialog != null && waitDialog.isShowing())
                    waitDialog.dismiss();
                filteredBitmap = result;
                previewView.setImageBitmap(result);
                // Moves the bar to its end so the slider matches the full-strength image now
                // shown. When the bar is already at its end, no change event fires and the preview
                // keeps the result set above.
                strengthSeekBar.setProgress(strengthSeekBar.getMax());
            } catch (Exception ignore) {
            }
        }

        protected void showWaitDialog() {
            try {
                if (waitDialog != null && !waitDialog.isShowing())
                    waitDialog.show();
            } catch (Exception ignore) {
            }
        }
    }

    private void setupInsets() {
        ViewCompat.setOnApplyWindowInsetsListener(this.findViewById(R.id.action_bar),
                (v, insets) -> applyMarginInsets(v, insets));
    }

    /**
     * Gives the view margins equal to the system bar insets so it sits clear of the status and
     * navigation bars; returning CONSUMED keeps the insets from passing on to child views.
     */
    private static WindowInsetsCompat applyMarginInsets(View v, WindowInsetsCompat insets) {
        Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
        ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams)
                v.getLayoutParams();
        mlp.leftMargin = bars.left;
        mlp.bottomMargin = bars.bottom;
        mlp.rightMargin = bars.right;
        mlp.topMargin = bars.top;
        v.setLayoutParams(mlp);
        return WindowInsetsCompat.CONSUMED;
    }

    private void setupSeekBar() {
        strengthSeekBar = findViewById(R.id.seekBar);
        strengthSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                try {
                    if (filteredBitmap != null) {
                        // Weight is progress over max as a float, e.g. progress 30 on a bar of max
                        // 100 gives 0.3. The 1.0f factor avoids integer division, which would give
                        // 0 for every position but the end.
                        Bitmap image = ImageEffects.blend(sourceBitmap,
                                filteredBitmap, 1.0f * progress / seekBar.getMax());
                        // Shows the blend without replacing filteredBitmap, so moving the bar back
                        // and forth always blends the same two images.
                        previewView.setImageBitmap(image);
                    }
                } catch (Exception ignore) {
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
    }

    /**
     * Main-thread end of saveImageTask: closes the loading dialog and reports success only, so a
     * failed or temporary save ends without a message.
     */
    private void finishSaving(boolean saved) {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
        if (saved) {
            Toast.makeText(ImageEditingActivity.this,
                    this.getString(R.string.img_saved),
                    Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Main-thread end of saveAndLaunchEditor: closes the loading dialog and opens the photo editor
     * on the saved image; a null uri, from a failed save or a null image, opens nothing.
     */
    private void launchPhotoEditor(Uri uri) {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
        if (uri != null) {
            Intent intent = new Intent(ImageEditingActivity.this,
                    DsPhotoEditorActivity.class);
            intent.setData(uri);
            intent.putExtra("ds_photo_editor_api_key", "");
            intent.putExtra("ds_photo_editor_output_directory",
                    getString(R.string.app_name));
            // The result comes back to onActivityResult under photoEditorRequestCode.
            startActivityForResult(intent, photoEditorRequestCode);
        }
    }

    private static void doNothing() {
    }

    /**
     * ActionGate callback from onBackPressed; calling super directly avoids running this class's
     * onBackPressed again, which would repeat the temp cleanup and the gate.
     */
    private void finishBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (AppPreferences.isPro(this)) {
            findViewById(R.id.btn_more_apps).setVisibility(View.GONE);
        }
        // sourceBitmap is static, so it can be gone when the screen returns; the screen then
        // closes instead of working on null.
        if (sourceBitmap == null) {
            Toast.makeText(this, getString(R.string.setting_failed),
                    Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_image_editting);
        setupInsets();
        skipConfirm = AppPreferences.isPro(this);
        // Must come before every later use of sourceBitmap, which reads its size below.
        if (sourceBitmap == null) {
            Toast.makeText(this, getString(R.string.img_process_fail),
                    Toast.LENGTH_LONG).show();
            finish();
            return;
        } else {
            ActionGate.proceed(this, ImageEditingActivity::doNothing);
        }
        // Copy-on-write lists, because save tasks add to them from background threads while
        // onBackPressed iterates on the main thread.
        tempFiles = new CopyOnWriteArrayList<>();
        tempUris = new CopyOnWriteArrayList<>();
        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        // Example: a 1200x900 source opened without extras gives hdWidth 1200 and hdHeight 900, so
        // pro rescaling keeps that size.
        int defaultWidth = sourceBitmap.getWidth();
        hdWidth = extras != null ? extras.getInt("hd_width",
                defaultWidth) : defaultWidth;
        int defaultHeight = sourceBitmap.getHeight();
        hdHeight = extras != null ? extras.getInt("hd_height",
                defaultHeight) : defaultHeight;
        filterGroup = findViewById(R.id.filterOption);
        // waitDialog covers filtering; loadingDialog covers saving and editing.
        waitDialog = Dialogs.createProgressDialog(this,
                getString(R.string.processing), false);
        loadingDialog = Dialogs.createLoadingDialog(this,
                getString(R.string.processing), false);
        previewView = findViewById(R.id.imgView);
        previewView.setImageBitmap(sourceBitmap);
        setupSeekBar();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == photoEditorRequestCode) {
                Intent intent = new Intent(ImageEditingActivity.this,
                        ShareActivity.class);
                Uri uri = data.getData();
                if (uri != null) {
                    intent.setData(uri);
                    startActivity(intent);
                } else {
                    Toast.makeText(ImageEditingActivity.this,
                            this.getString(R.string.img_saved),
                            Toast.LENGTH_SHORT).show();
                }
            }
            // Any successful result, from the editor or otherwise, lets the next back press skip
            // the gate.
            skipConfirm = true;
        }
    }

    /**
     * Background body of saveImage: shows the loading dialog, prepares the image, writes it
     * publicly or as a temp copy by API level, then posts finishSaving. Public saves count as
     * saved when storage returns non-null; temp saves are tracked for deletion but never reported
     * as saved.
     */
    private void saveImageTask(Handler uiHandler, Bitmap image, boolean isPublic) {
        uiHandler.post(this::showLoadingDialog);
        boolean saved = false;
        if (image != null) {
            // Pro users save at the hd size, so a smaller preview is scaled back up to hdWidth by
            // hdHeight.
            if (AppPreferences.isPro(this)) {
                image = Bitmap.createScaledBitmap(image, hdWidth,
                        hdHeight, true);
            }
            // The test uses the hd size, not the bitmap's own: 2000x3000 gives min 2000 > 1800 and
            // runs processLarge, while 1800x4000 gives 1800 and skips it.
            if (Math.min(hdWidth, hdHeight) > 1800) {
                image = ImageEffects.processLarge(this, image);
            }
            if (isPublic) {
                // From Q on, images go through MediaStore and are tracked as Uris; earlier
                // versions write Files. onBackPressed picks the matching list with the same
                // version test.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    saved = ImageStorage.saveToMediaStore(
                            this, image, getString(R.string.app_name)) != null;
                } else {
                    saved = ImageStorage.saveToFile(this, image,
                            getString(R.string.app_name), true) != null;
                }
            } else {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    Uri tempUri = ImageStorage.saveTempMediaStore(this, image,
                            getString(R.string.app_name));
                    if (tempUri != null) {
                        tempUris.add(tempUri);
                    }
                } else {
                    File tempFile = ImageStorage.saveTempFile(this, image,
                            getString(R.string.app_name));
                    if (tempFile != null) {
                        tempFiles.add(tempFile);
                    }
                }
            }
        }
        final boolean savedFinal = saved;
        uiHandler.post(() -> finishSaving(savedFinal));
    }

    private void saveImage(boolean isPublic) {
        ExecutorService executor = Executors.newSingleThreadExecutor();
        Handler handler = new Handler(Looper.getMainLooper());
        // Read on the main thread before the background hand-off, so the saved image is whatever
        // the preview shows, including a seek-bar blend. The cast holds because this class only
        // fills the preview through setImageBitmap.
        Bitmap image = ((BitmapDrawable) previewView.getDrawable()).getBitmap();
        executor.execute(() -> saveImageTask(handler, image, isPublic));
        executor.shutdown();
    }

    /**
     * Same preparation as saveImageTask, but the image is always saved so the editor can open it.
     * Its uri or file is tracked for deletion on back on both version paths.
     */
    private void saveAndLaunchEditor(Handler uiHandler, Bitmap image) {
        uiHandler.post(this::showLoadingDialog);
        Uri uri = null;
        if (image != null) {
            if (AppPreferences.isPro(this)) {
                image = Bitmap.createScaledBitmap(image, hdWidth,
                        hdHeight, true);
            }
            if (Math.min(hdWidth, hdHeight) > 1800) {
                image = ImageEffects.processLarge(this, image);
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                uri = ImageStorage.saveToMediaStore(this,
                        image, getString(R.string.app_name));
                if (uri != null) {
                    tempUris.add(uri);
                }
            } else {
                File file = ImageStorage.saveToFile(this,
                        image, getString(R.string.app_name), false);
                if (file != null) {
                    // Before Q the editor gets a file uri built from the saved file.
                    uri = Uri.fromFile(file);
                    tempFiles.add(file);
                }
            }
        }
        final Uri finalUri = uri;
        uiHandler.post(() -> launchPhotoEditor(finalUri));
    }

    private void editImage() {
        ExecutorService executor = Executors.newSingleThreadExecutor();
        Handler handler = new Handler(Looper.getMainLooper());
        Bitmap image = ((BitmapDrawable) previewView.getDrawable()).getBitmap();
        executor.execute(() -> saveAndLaunchEditor(handler, image));
        executor.shutdown();
    }

    private void showLoadingDialog() {
        if (loadingDialog != null && !loadingDialog.isShowing()) {
            loadingDialog.show();
        }
    }

    /**
     * Both apply buttons map the checked radio button to a task, with a different task per button
     * for each radio. An unchecked group or any other radio falls back to OriginalFilterTask or
     * PlainFilterTask.
     */
    public void onClick(View v) {
        if (v.getId() == R.id.btn_apply_color) {
            FilterTask task;
            if (filterGroup.getCheckedRadioButtonId() == R.id.radioButtonTexturedSketch) {
                task = new TexturedSketchFilterTask(ImageEditingActivity.this);
            } else if (filterGroup.getCheckedRadioButtonId() == R.id.radioButtonBlendedSketch) {
                task = new BlendedSketchFilterTask(ImageEditingActivity.this);
            } else if (filterGroup.getCheckedRadioButtonId() == R.id.radioButtonSoftSketch) {
                task = new SoftColorFilterTask(ImageEditingActivity.this);
            } else if (filterGroup.getCheckedRadioButtonId() == R.id.radioButtonContrastSketch) {
                task = new ContrastColorFilterTask(ImageEditingActivity.this);
            } else if (filterGroup.getCheckedRadioButtonId() == R.id.radioButtonInvertedBlend) {
                task = new InvertedBlendFilterTask(ImageEditingActivity.this);
            } else {
                task = new OriginalFilterTask(ImageEditingActivity.this);
            }
            task.execute();
        } else if (v.getId() == R.id.btn_apply_grayscale) {
            FilterTask task;
            if (filterGroup.getCheckedRadioButtonId() == R.id.radioButtonTexturedSketch) {
                task = new TextureOverlayFilterTask(ImageEditingActivity.this);
            } else if (filterGroup.getCheckedRadioButtonId() == R.id.radioButtonBlendedSketch) {
                task = new SoftSketchFilterTask(ImageEditingActivity.this);
            } else if (filterGroup.getCheckedRadioButtonId() == R.id.radioButtonSoftSketch) {
                task = new ColorSketchFilterTask(ImageEditingActivity.this);
            } else if (filterGroup.getCheckedRadioButtonId() == R.id.radioButtonContrastSketch) {
                task = new ContrastSketchFilterTask(ImageEditingActivity.this);
            } else if (filterGroup.getCheckedRadioButtonId() == R.id.radioButtonInvertedBlend) {
                task = new InvertedSketchFilterTask(ImageEditingActivity.this);
            } else {
                task = new PlainFilterTask(ImageEditingActivity.this);
            }
            task.execute();
        } else if (v.getId() == R.id.btn_edit) {
            editImage();
        } else if (v.getId() == R.id.btn_save_public) {
            // The save starts in the background before the prompt opens. The prompt shows only
            // while exitConfirmed is false and AppPreferences allows it, and it is marked shown
            // right after.
            saveImage(true);
            if (!exitConfirmed && AppPreferences.shouldShowPrompt(this)) {
                PromptDialog dialog = new PromptDialog(this);
                dialog.show();
                AppPreferences.markPromptShown(this);
            }
        } else if (v.getId() == R.id.btn_save_cache) {
            saveImage(false);
        } else if (v.getId() == R.id.btn_more_apps) {
            Dialogs.openMoreApps(this);
        } else if (v.getId() == R.id.btn_back) {
            onBackPressed();
        }

    }

    /**
     * Deletes every tracked temp image first, swallowing failures so a delete error never blocks
     * leaving. It then resets exitConfirmed and leaves either directly or through ActionGate.
     */
    @Override
    public void onBackPressed() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                for (Uri uri : tempUris) {
                    this.getContentResolver().delete(uri, null, null);
                }
            } else {
                for (File file : tempFiles) {
                    file.delete();
                }
            }
        } catch (Exception ignore) {
        }
        exitConfirmed = false;
        if (skipConfirm) {
            super.onBackPressed();
        } else {
            ActionGate.proceed(this, this::finishBackPressed);
        }
    }
}
