/*
 * Shows the app's info screen: a version line, a settings button that is hidden for pro users, and
 * a privacy policy link opened in an external viewer. The scroll view's margins follow the system
 * bar insets, and the toolbar's home item acts as back.
 */
package com.garvelix.pencilsketch.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.garvelix.pencilsketch.R;

import util.AppPreferences;

public class InfoActivity extends AppCompatActivity {

    /**
     * Registers the listener on the scroll view, so the margins are applied again on every insets
     * pass, not only once at creation.
     */
    private void applyInsets() {
        View infoScrollView = findViewById(R.id.info_scroll_view);
        ViewCompat.setOnApplyWindowInsetsListener(infoScrollView, (view, windowInsets) -> applyInsetMargins(view, windowInsets));
    }

    /**
     * Replaces all four margins with the system bar insets and returns CONSUMED, so no child view
     * pads for the same bars again. The view's layout params must be MarginLayoutParams, or the
     * cast throws.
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
     * Handles both the settings button and the privacy policy link; a click from any other view id
     * does nothing.
     */
    public void onClick(View v) {
        Uri uri;
        Intent intent;
        if (v.getId() == R.id.btn_settings) {
            intent = new Intent(this, SettingsActivity.class);
            startActivity(intent);
        } else if (v.getId() == R.id.privacy_policy_link) {
            uri = Uri.parse("https://app.example/privacy-policy");
            intent = new Intent(Intent.ACTION_VIEW, uri);
            startActivity(intent);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_info);
        applyInsets();

        TextView tvVersion = findViewById(R.id.tv_version);
        // Builds a line such as "<app name> v8.5.1" from the app name string and a fixed version
        // literal.
        tvVersion.setText(String.format("%s v%s", getText(R.string.app_name), "8.5.1"));

        if (AppPreferences.isPro(this)) {
            findViewById(R.id.btn_settings).setVisibility(View.GONE);
        }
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
