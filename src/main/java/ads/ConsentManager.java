/*
 * Wraps the User Messaging Platform's ConsentInformation in a process-wide singleton built on the
 * application context, so no activity is held. gatherConsent refreshes the stored consent status
 * and shows the form when needed. canRequestAds and isPrivacyOptionsRequired then read whatever
 * status that update left behind, and showPrivacyOptionsForm lets the user revisit the choice
 * later.
 */
package ads;

import android.app.Activity;
import android.content.Context;

import com.google.android.ump.ConsentForm;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.UserMessagingPlatform;

/**
 * Ad consent through Google's User Messaging Platform.
 */
public class ConsentManager {

    private static ConsentManager instance;
    private final ConsentInformation consentInformation;

    private ConsentManager(Context context) {
        consentInformation = UserMessagingPlatform.getConsentInformation(context);
    }

    /**
     * Synchronized so two threads cannot each build an instance; only the first call's context is
     * used, turned into its application context.
     */
    public static synchronized ConsentManager getInstance(Context context) {
        if (instance == null) {
            instance = new ConsentManager(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * Updates the consent information and shows the consent form if it is required. The listener
     * gets the error of either step, or null.
     */
    public void gatherConsent(Activity activity,
                              ConsentForm.OnConsentFormDismissedListener listener) {
        // Default parameters are sent. On success the form is loaded and shown only if the SDK
        // reports it is required, and the listener is passed on so it fires when that finishes. On
        // failure the same listener receives the FormError directly, so the caller handles both
        // outcomes in one place.
        consentInformation.requestConsentInfoUpdate(
                activity,
                new ConsentRequestParameters.Builder().build(),
                () -> UserMessagingPlatform.loadAndShowConsentFormIfRequired(activity, listener),
                listener::onConsentFormDismissed);
    }

    public boolean canRequestAds() {
        return consentInformation.canRequestAds();
    }

    /**
     * Compared with REQUIRED, so both NOT_REQUIRED and UNKNOWN give false.
     */
    public boolean isPrivacyOptionsRequired() {
        return consentInformation.getPrivacyOptionsRequirementStatus()
                == ConsentInformation.PrivacyOptionsRequirementStatus.REQUIRED;
    }

    public void showPrivacyOptionsForm(Activity activity,
                                       ConsentForm.OnConsentFormDismissedListener listener) {
        UserMessagingPlatform.showPrivacyOptionsForm(activity, listener);
    }
}
