/*
 * Lists other apps as store links. Tapping either the button or the image of an entry builds a
 * view intent for that entry's store URI and hands it to Dialogs.openListing. The scroll view
 * takes the system bar insets as margins, and the toolbar's home item acts as back.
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

import util.Dialogs;

/**
 * @noinspection unused
 */
public class MoreAppsActivity extends AppCompatActivity {

    /**
     * Applies the system bar margins to the scroll view again on every insets pass.
     */
    private void applyInsets() {
        View moreAppsScrollView = findViewById(R.id.more_apps_scroll_view);
        ViewCompat.setOnApplyWindowInsetsListener(moreAppsScrollView, (view, windowInsets) -> applyInsetMargins(view, windowInsets));
    }

    /**
     * The four system bar insets become the view's margins and are consumed, so nested views do
     * not add them again; the layout params must be MarginLayoutParams.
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
     * The button id and the image id of each entry lead to the same listing; clicks from any other
     * view do nothing.
     */
    public void onClick(View v) {
        Uri uri;
        Intent intent;
        if (v.getId() == R.id.btn_water_reflection || v.getId() == R.id.iv_water_reflection) {
            uri = Uri.parse("market://details?id=com.example.waterreflection");
            intent = new Intent(Intent.ACTION_VIEW, uri);
            Dialogs.openListing(this, intent);
        } else if (v.getId() == R.id.btn_sketch_master || v.getId() == R.id.iv_sketch_master) {
            uri = Uri.parse("market://details?id=com.example.sketchmaster");
            intent = new Intent(Intent.ACTION_VIEW, uri);
            Dialogs.openListing(this, intent);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_more_apps);
        applyInsets();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
