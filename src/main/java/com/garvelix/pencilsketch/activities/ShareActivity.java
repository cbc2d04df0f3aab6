/*
 * Shows a finished image, received as the intent's data URI, and shares it through the system
 * chooser with an ACTION_SEND intent. On launch it asks AppOpenAdManager to show an ad, passing a
 * callback that does nothing. The top bar takes the system bar insets as margins.
 */
package com.garvelix.pencilsketch.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.garvelix.pencilsketch.R;

import java.io.File;

import ads.AppOpenAdManager;

/**
 * @noinspection unused
 */
public class ShareActivity extends AppCompatActivity {

    /**
     * Image URI from the launching intent; onCreate sets it and getShareUri reads it.
     */
    private Uri imageUri;

    /**
     * Returns null when there is no URI or it has no path, which makes shareHandler do nothing.
     * From Android 10 on, the URI is shared unchanged. Below that, its path is treated as a file
     * path and wrapped in a content URI from the app's FileProvider, so the receiver gets a
     * content URI rather than a file path.
     */
    private Uri getShareUri() {
        if (imageUri == null || imageUri.getPath() == null) {
            return null;
        }
        Uri shareUri;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            shareUri = imageUri;
        } else {
            shareUri = FileProvider.getUriForFile(
                    this,
                    "com.garvelix.pencilsketch.FileProvider",
                    new File(imageUri.getPath()));
        }
        return shareUri;
    }

    private void applyInsets() {
        View shareTopBar = findViewById(R.id.share_top_bar);
        ViewCompat.setOnApplyWindowInsetsListener(shareTopBar, (view, windowInsets) -> applyInsetMargins(view, windowInsets));
    }

    /**
     * Copies the system bar insets into the top bar's margins and consumes them; the cast needs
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

    private static void noOp() {
        // no-op
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_share);

        applyInsets();

        // The ad call's callback is noOp, so nothing on this screen waits for the ad to finish.
        AppOpenAdManager.show(this, ShareActivity::noOp);

        Intent intent = getIntent();
        imageUri = intent.getData();
        ImageView imageView = findViewById(R.id.share_image_view);
        imageView.setImageURI(imageUri);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public void shareHandler(View view) {
        Uri result = getShareUri();
        if (result != null) {
            Intent shareIntent = new Intent();
            shareIntent.setAction(Intent.ACTION_SEND);
            shareIntent.setType("image/*");
            shareIntent.putExtra(Intent.EXTRA_STREAM, result);
            startActivity(Intent.createChooser(shareIntent, "Share Image"));
        }
    }
}
