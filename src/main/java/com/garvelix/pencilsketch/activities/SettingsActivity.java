/*
 * Shows two privacy controls: a switch bound to the stored ad network choice, and a consent row
 * that opens the privacy options form. Pro users still see the switch, but their toggles are not
 * saved. The consent row is hidden for them, and also when privacy options are not required. Only
 * the toolbar takes the system bar insets as margins.
 */
package com.garvelix.pencilsketch.activities;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.garvelix.pencilsketch.R;
import com.google.android.ump.FormError;

import ads.ConsentManager;
import util.AppPreferences;

public class SettingsActivity extends AppCompatActivity {

    /**
     * Attaches the inset listener to the toolbar alone, so only its margins follow the system
     * bars.
     */
    private void applyInsets() {
        View toolbar = findViewById(R.id.toolbar);
        ViewCompat.setOnApplyWindowInsetsListener(toolbar, (view, windowInsets) -> applyInsetMargins(view, windowInsets));
    }

    /**
     * Sets each margin to the matching system bar inset and consumes the insets; the toolbar's
     * layout params must be MarginLayoutParams for the cast.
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
     * For free users, writes the new state straight to preferences; for pro users the switch moves
     * but the stored value stays as it was.
     */
    private void onPrivacySwitchToggled(CompoundButton buttonView, boolean isChecked) {
        if (!AppPreferences.isPro(this)) {
            AppPreferences.setAdNetworkChoice(this, isChecked);
        }
    }

    /**
     * Form errors are ignored, and the form result changes no state on this screen.
     */
    private static void onConsentResult(FormError formError) {
        // skip error checking
    }

    private void openPrivacyOptions(ConsentManager consentManager, View view) {
        consentManager.showPrivacyOptionsForm(this, SettingsActivity::onConsentResult);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        applyInsets();

        SwitchCompat privacySwitch = findViewById(R.id.privacy_switch);
        // The stored choice is set before the listener is attached, so this first setChecked does
        // not write back to preferences.
        privacySwitch.setChecked(AppPreferences.getAdNetworkChoice(this));
        privacySwitch.setOnCheckedChangeListener(this::onPrivacySwitchToggled);

        ConsentManager consentManager = ConsentManager.getInstance(this);
        RelativeLayout rlConsent = findViewById(R.id.rl_consent);
        if (!consentManager.isPrivacyOptionsRequired() || AppPreferences.isPro(this)) {
            rlConsent.setVisibility(View.GONE);
        } else {
            rlConsent.setOnClickListener(v -> openPrivacyOptions(consentManager, v));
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
