/*
 * Shows a scroll view of bundled sample pictures. onClick turns the tapped view's id name into an
 * android.resource uri and opens ImagePreprocessActivity with it. A fromNotification extra, read
 * in onCreate, decides whether leaving also starts MainActivity. System-bar insets become margins
 * on the scroll view.
 */
package com.garvelix.pencilsketch.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.garvelix.pencilsketch.R;

/**
 * Sample pictures that ship with the app. Tapping one opens ImagePreprocessActivity on it. Opened
 * from a notification, no main screen lies beneath, so leaving opens MainActivity.
 */
public class CloudSampleActivity extends AppCompatActivity {

    /**
     * Read once in onCreate from the launching intent; false when the extra is absent.
     */
    private boolean fromNotification;

    private void applyInsets() {
        View sampleScrollView = findViewById(R.id.cloud_sample_scroll_view);
        ViewCompat.setOnApplyWindowInsetsListener(sampleScrollView, (view, windowInsets) -> applyInsetMargins(view, windowInsets));
    }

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
     * Each sample view's id is named after its drawable, which is handed over as a resource uri.
     */
    public void onClick(View v) {
        Uri uri = Uri.parse("android.resource://" + getPackageName() + "/drawable/"
                + getResources().getResourceEntryName(v.getId()));
        Intent intent = new Intent(this, ImagePreprocessActivity.class);
        intent.setData(uri);
        startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cloud_sample);
        applyInsets();
        fromNotification = getIntent().getBooleanExtra("fromNotification", false);
    }

    @Override
    public void onBackPressed() {
        // MainActivity is started before super.onBackPressed finishes this screen, so the user
        // lands on the main screen instead of leaving the app.
        if (fromNotification) {
            startActivity(new Intent(this, MainActivity.class));
        }
        super.onBackPressed();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // The toolbar's up arrow takes the same back path, including the notification case.
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
