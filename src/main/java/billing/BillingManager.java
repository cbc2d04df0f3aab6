/*
 * Connects to Play Billing, reads the owned in-app purchases into AppPreferences' pro flag and
 * reports readiness through a one-shot listener. startConnection builds a fresh client; when setup
 * finishes it either queries purchases or goes straight to notifyReady. purchasePro reuses a ready
 * client, or else parks the purchase as the ready listener and connects. Finished purchases come
 * back through onPurchasesUpdated into the same ownsPro check, which also acknowledges them. The
 * singleton holds the context, the current client and the pending listener.
 */
package billing;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;

import java.util.Collections;
import java.util.List;

import util.AppPreferences;

/**
 * Play Billing for the one-time pro purchase. Each connection reads the owned purchases into
 * AppPreferences' pro status, then calls the ready listener once, also when billing is
 * unavailable, since the splash screen waits on it.
 */
public class BillingManager implements PurchasesUpdatedListener {

    /**
     * Product id used both to fetch purchase details and to recognise owned purchases.
     */
    public static final String PRO_PRODUCT_ID = "pro_version";

    private static BillingManager instance;
    private Context context;
    private BillingClient billingClient;
    private Runnable onReadyListener;

    private BillingManager(Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * Only the first call's context is kept, reduced to its application context in the
     * constructor.
     */
    public static synchronized BillingManager getInstance(Context context) {
        if (instance == null) {
            instance = new BillingManager(context);
        }
        return instance;
    }

    /**
     * Replaces any listener still waiting; only the latest one runs at the next notifyReady.
     */
    public void setOnReadyListener(Runnable onReadyListener) {
        this.onReadyListener = onReadyListener;
    }

    /**
     * A new client is built for each connection, since an ended one cannot connect again.
     */
    public void startConnection(Activity activity) {
        context = activity.getApplicationContext();
        billingClient = BillingClient.newBuilder(context)
                .setListener(this)
                .enablePendingPurchases()
                .build();
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                // On success the purchase query calls notifyReady itself once it finishes. Any
                // other result notifies at once, so a waiting listener is not left hanging.
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    queryOwnedPurchases();
                } else {
                    notifyReady();
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                // A disconnect also notifies. Because notifyReady drops the listener, a disconnect
                // after the ready notice runs nothing more.
                notifyReady();
            }
        });
    }

    public void endConnection() {
        if (billingClient != null) {
            billingClient.endConnection();
        }
    }

    /**
     * Starts the pro purchase, connecting first when there is no connection.
     */
    public void purchasePro(Activity activity) {
        // Example: on the first tap in a fresh process billingClient is null. The purchase becomes
        // the ready listener and runs after the owned-purchase query finishes, replacing any
        // listener set earlier.
        if (billingClient != null && billingClient.isReady()) {
            launchPurchase(activity);
        } else {
            setOnReadyListener(() -> launchPurchase(activity));
            startConnection(activity);
        }
    }

    private void launchPurchase(Activity activity) {
        QueryProductDetailsParams.Product product = QueryProductDetailsParams.Product.newBuilder()
                .setProductId(PRO_PRODUCT_ID)
                .setProductType(BillingClient.ProductType.INAPP)
                .build();
        QueryProductDetailsParams params = QueryProductDetailsParams.newBuilder()
                .setProductList(Collections.singletonList(product))
                .build();
        // Details are fetched on each attempt. An error code or an empty list ends the purchase
        // with no message to the user.
        billingClient.queryProductDetailsAsync(params, (billingResult, productDetailsList) -> {
            if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK
                    || productDetailsList.isEmpty()) {
                return;
            }
            // Only the first entry is used, since the query asks for a single product.
            ProductDetails productDetails = productDetailsList.get(0);
            BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                    .setProductDetailsParamsList(Collections.singletonList(
                            BillingFlowParams.ProductDetailsParams.newBuilder()
                                    .setProductDetails(productDetails)
                                    .build()))
                    .build();
            // The flow uses the activity captured when purchasePro was called; the outcome arrives
            // in onPurchasesUpdated.
            billingClient.launchBillingFlow(activity, flowParams);
        });
    }

    private void queryOwnedPurchases() {
        QueryPurchasesParams params = QueryPurchasesParams.newBuilder()
                .setProductType(BillingClient.ProductType.INAPP)
                .build();
        // The flag is written only on an OK result, so a failed query leaves the stored status as
        // it was. An OK result with no qualifying purchase sets pro to false. notifyReady runs
        // either way.
        billingClient.queryPurchasesAsync(params, (billingResult, purchases) -> {
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                AppPreferences.setPro(context, ownsPro(purchases));
            }
            notifyReady();
        });
    }

    /**
     * Pro is owned when a purchased, not pending, purchase holds the pro product. New purchases are
     * acknowledged, or Play refunds them.
     */
    private boolean ownsPro(List<Purchase> purchases) {
        boolean pro = false;
        // Every purchase is scanned rather than stopping at the first match, so each owned,
        // unacknowledged pro purchase gets acknowledged.
        for (Purchase purchase : purchases) {
            if (purchase.getProducts().contains(PRO_PRODUCT_ID)
                    && purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                pro = true;
                // The acknowledge result is ignored; a purchase still unacknowledged is
                // acknowledged again on the next query, since isAcknowledged stays false. Pending
                // purchases are skipped and do not count as pro.
                if (!purchase.isAcknowledged()) {
                    billingClient.acknowledgePurchase(AcknowledgePurchaseParams.newBuilder()
                            .setPurchaseToken(purchase.getPurchaseToken())
                            .build(), billingResult -> {
                    });
                }
            }
        }
        return pro;
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        // Only a positive result writes the flag here, so a cancelled, failed or pending purchase
        // never clears pro.
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK
                && purchases != null && ownsPro(purchases)) {
            AppPreferences.setPro(context, true);
        }
    }

    /**
     * The listener runs once, on the main thread, and is then dropped.
     */
    private void notifyReady() {
        // Read and cleared before posting, so a second notify, such as a disconnect after setup,
        // cannot run the same listener twice.
        Runnable listener = onReadyListener;
        onReadyListener = null;
        if (listener != null) {
            // Posted to the main looper, so the listener runs on the UI thread whichever thread
            // the billing callback came from.
            new Handler(Looper.getMainLooper()).post(listener);
        }
    }
}
