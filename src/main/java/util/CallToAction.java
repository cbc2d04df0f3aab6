/*
 * Starts the pro purchase on the billing singleton from the given activity.
 */
package util;

import android.app.Activity;

import billing.BillingManager;

/**
 * The main screen's call to action: the pro purchase.
 */
public class CallToAction {

    public static void open(Activity activity) {
        BillingManager.getInstance(activity).purchasePro(activity);
    }
}
