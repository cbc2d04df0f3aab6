/*
 * Prepares a picked image for the editing screen. Glide loads the intent's uri into a bitmap, and
 * ImageStorage.prepareForEditing turns it into the static workingBitmap shown in the view; the
 * rotate and flip buttons then replace that bitmap. imageWidth and imageHeight keep the loaded
 * image's size, swapped on each rotation. The accept action hands a copy of workingBitmap and that
 * size to ImageEditingActivity, then closes this screen.
 */
package com.garvelix.pencilsketch.activities;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.garvelix.pencilsketch.R;

import java.util.Timer;
import java.util.TimerTask;

import effects.ImageEffects;
import util.ImageStorage;

public class ImagePreprocessActivity extends AppCompatActivity {

    /**
     * Static holder for the image being prepared; the buttons and accept treat null or recycled as
     * not ready.
     */
    public static Bitmap workingBitmap;
    private ImageView imageView;
    /**
     * Size of the bitmap Glide delivered, taken before prepareForEditing; passed on as the hd
     * size.
     */
    private int imageWidth;
    private int imageHeight;

    /**
     * Keeps the stored size in step with a quarter turn, so 4000x3000 becomes 3000x4000. Flips
     * keep the size and don't call it.
     */
    private void swapDimensions() {
        int oldWidth = imageWidth;
        imageWidth = imageHeight;
        imageHeight = oldWidth;
    }

    private void setupInsets() {
        ViewCompat.setOnApplyWindowInsetsListener(this.findViewById(R.id.root_layout),
                (v, insets) -> applyMarginInsets(v, insets));
    }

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

    private void loadImage(Uri uri) {
        // Glide delivers to the custom target on the main thread; a failed load shows an error and
        // closes the screen.
        Glide.with(this).asBitmap().load(uri).into(new CustomTarget<Bitmap>() {
            @Override
            public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                showBitmap(resource, transition);
            }

            @Override
            public void onLoadFailed(Drawable errorDrawable) {
                Toast.makeText(ImagePreprocessActivity.this,
                        getString(R.string.img_process_fail),
                        Toast.LENGTH_LONG).show();
                finish();
            }

            @Override
            public void onLoadCleared(Drawable placeholder) {
            }

            public void showBitmap(Bitmap resource, Transition<? super Bitmap> transition) {
                if (resource == null) {
                    Toast.makeText(ImagePreprocessActivity.this,
                            getString(R.string.img_process_fail),
                            Toast.LENGTH_LONG).show();
                    finish();
                } else {
                    // Read from Glide's bitmap before prepareForEditing, so the recorded size is
                    // the loaded image's even if the prepared one differs.
                    imageWidth = resource.getWidth();
                    imageHeight = resource.getHeight();
                    workingBitmap = ImageStorage.prepareForEditing(resource);
                    imageView.setImageBitmap(workingBitmap);
                }
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_editting_preprocess);
        setupInsets();
        imageView = findViewById(R.id.imgView);
        // The previous screen's image is dropped, so taps wait for this one to load.
        workingBitmap = null;
        Intent intent = getIntent();
        Uri uri = intent.getData();
        if (uri != null) {
            loadImage(uri);
        } else {
            Toast.makeText(this, getString(R.string.img_process_fail),
                    Toast.LENGTH_LONG).show();
            finish();
        }
    }

    public void onClick(View v) {
        // Each transform replaces workingBitmap with the returned bitmap, which is then shown.
        if (workingBitmap != null && !workingBitmap.isRecycled()) {
            if (v.getId() == R.id.btn_rotate_left) {
                workingBitmap = ImageEffects.rotate(workingBitmap, -90.0F);
                swapDimensions();
            } else if (v.getId() == R.id.btn_rotate_right) {
                workingBitmap = ImageEffects.rotate(workingBitmap, 90.0F);
                swapDimensions();
            } else if (v.getId() == R.id.btn_flip_vertical) {
                workingBitmap = ImageEffects.flip(workingBitmap, 1);
            } else if (v.getId() == R.id.btn_flip_horizontal) {
                workingBitmap = ImageEffects.flip(workingBitmap, 2);
            }
            imageView.setImageBitmap(workingBitmap);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_image_editing_preprocess, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_accept) {
            if (workingBitmap != null && !workingBitmap.isRecycled()) {
                // Copied into a mutable ARGB_8888 bitmap so the editing screen gets its own
                // bitmap, apart from workingBitmap.
                ImageEditingActivity.sourceBitmap = workingBitmap.copy(
                        Bitmap.Config.ARGB_8888, true);
                Intent intent = new Intent(ImagePreprocessActivity.this,
                        ImageEditingActivity.class);
                intent.putExtra("hd_width", imageWidth);
                intent.putExtra("hd_height", imageHeight);
                startActivity(intent);
            } else {
                Toast.makeText(ImagePreprocessActivity.this, getString(
                        R.string.img_process_fail), Toast.LENGTH_SHORT).show();
            }
            // Closes this screen 500 ms later on a Timer thread whether or not the editor was
            // started, so a failed accept also ends the screen.
            Timer timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    finish();
                }
            }, 500);
            return true;
        }
        // The up arrow behaves like back.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
