/*
 * Checks the info and settings screens. Info shows the version text and buttons that start the
 * settings screen and the privacy policy page. The privacy switch writes the stored ad choice, and
 * BannerAd.request reads that choice back into its AdMob extras. Pro users do not see the settings
 * button or the consent row.
 */
package com.garvelix.pencilsketch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.garvelix.pencilsketch.activities.InfoActivity;
import com.garvelix.pencilsketch.activities.SettingsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ads.BannerAd;
import util.AppPreferences;

@RunWith(RobolectricTestRunner.class)
public class InfoSettingsTest {

    @Test
    public void infoShowsTheVersionTheSettingsButtonAndThePrivacyLink() {
        InfoActivity info = Robolectric.buildActivity(InfoActivity.class).setup().get();
        assertEquals("Pencil Sketch v8.5.1",
                ((TextView) info.findViewById(R.id.tv_version)).getText().toString());
        // Each performClick is followed by getNextStartedActivity, which takes one started intent
        // off the queue in order.
        info.findViewById(R.id.btn_settings).performClick();
        assertEquals(SettingsActivity.class.getName(),
                shadowOf(info).getNextStartedActivity().getComponent().getClassName());
        info.findViewById(R.id.privacy_policy_link).performClick();
        assertEquals("https://app.example/privacy-policy",
                shadowOf(info).getNextStartedActivity().getDataString());

        // Pro is stored through the first activity's context. A freshly built activity then reads
        // it and hides the settings button.
        AppPreferences.setPro(info, true);
        InfoActivity proInfo = Robolectric.buildActivity(InfoActivity.class).setup().get();
        assertEquals(View.GONE, proInfo.findViewById(R.id.btn_settings).getVisibility());
    }

    @Test
    public void privacySwitchStoresTheChoiceThatTheAdRequestsFollow() {
        // The choice is stored before the settings screen is built, so the switch starts checked.
        AppPreferences.setAdNetworkChoice(RuntimeEnvironment.getApplication(), true);
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        SwitchCompat privacySwitch = settings.findViewById(R.id.privacy_switch);
        assertTrue(privacySwitch.isChecked());
        // With personalised ads allowed, the ad request carries no AdMob extras bundle at all.
        assertNull(BannerAd.request(settings).getNetworkExtrasBundle(AdMobAdapter.class));

        // Unchecking is expected to store false right away. The next request then carries "npa"
        // set to "1".
        privacySwitch.setChecked(false);
        assertFalse(AppPreferences.getAdNetworkChoice(settings));
        assertEquals("1", BannerAd.request(settings)
                .getNetworkExtrasBundle(AdMobAdapter.class).getString("npa"));
    }

    @Test
    public void consentRowOpensThePrivacyOptionsExceptForPro() {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        View consentRow = settings.findViewById(R.id.rl_consent);
        assertEquals(View.VISIBLE, consentRow.getVisibility());
        // performClick returns true only when a click listener ran, so the row must have one.
        assertTrue(consentRow.performClick());

        AppPreferences.setPro(settings, true);
        // A new activity is built because visibility is expected to follow the pro flag when the
        // screen is created.
        SettingsActivity proSettings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        assertEquals(View.GONE, proSettings.findViewById(R.id.rl_consent).getVisibility());
    }
}
