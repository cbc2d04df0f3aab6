/*
 * Wraps one private SharedPreferences file holding three flags: pro status, the personalised-ads
 * choice and whether the rate prompt has appeared. Every accessor opens the file by name, so
 * callers hold no state and may pass any Context of the app.
 */
package util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's stored settings: the pro status written by BillingManager, the ad-network choice from
 * Settings, and whether the rate prompt has been shown.
 */
public class AppPreferences {

    private static final String PREFS_NAME = "app_preferences";
    private static final String KEY_PRO = "pro";
    private static final String KEY_AD_NETWORK_CHOICE = "ad_network_choice";
    private static final String KEY_PROMPT_SHOWN = "prompt_shown";

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static boolean isPro(Context context) {
        return prefs(context).getBoolean(KEY_PRO, false);
    }

    public static void setPro(Context context, boolean pro) {
        // apply() updates the in-memory values at once and writes to disk in the background. An
        // isPro call right after this already sees the new value.
        prefs(context).edit().putBoolean(KEY_PRO, pro).apply();
    }

    /**
     * True when personalised ads are allowed. Until a choice is stored, only non-personalised ads
     * are requested.
     */
    public static boolean getAdNetworkChoice(Context context) {
        // The false default means nothing stored and an explicit refusal read the same. Use
        // hasAdNetworkChoice to tell them apart.
        return prefs(context).getBoolean(KEY_AD_NETWORK_CHOICE, false);
    }

    public static boolean hasAdNetworkChoice(Context context) {
        // Checks whether the key exists, not its value, so a stored false still counts as a
        // choice.
        return prefs(context).contains(KEY_AD_NETWORK_CHOICE);
    }

    public static void setAdNetworkChoice(Context context, boolean choice) {
        prefs(context).edit().putBoolean(KEY_AD_NETWORK_CHOICE, choice).apply();
    }

    /**
     * The rate prompt is shown at most once.
     */
    public static boolean shouldShowPrompt(Context context) {
        // Stays true until markPromptShown stores the flag. After that it is false for the life of
        // this preferences file.
        return !prefs(context).getBoolean(KEY_PROMPT_SHOWN, false);
    }

    public static void markPromptShown(Context context) {
        prefs(context).edit().putBoolean(KEY_PROMPT_SHOWN, true).apply();
    }
}
