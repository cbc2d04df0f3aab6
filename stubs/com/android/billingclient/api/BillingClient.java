// Stand-in for Google Play Billing's BillingClient (not served by any registry here). It connects
// at once and answers unpaid: no owned purchase, and a purchase flow never completes. Only a
// test's own call to ownProductForTest makes it report a product owned.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class BillingClient {
    private static final Set<String> ownedProducts = new HashSet<>();
    /** The product of the last purchase flow launched, for tests to read. */
    public static String lastFlowProductId;
    private boolean ready;

    public static void ownProductForTest(String productId) {
        ownedProducts.add(productId);
    }

    public static void resetForTest() {
        ownedProducts.clear();
        lastFlowProductId = null;
    }

    public interface BillingResponseCode {
        int OK = 0;
    }

    public interface ProductType {
        String INAPP = "inapp";
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    /**
     * Reports setup finished inside this call, on the caller's thread, unlike the real client,
     * which binds to the Play service and reports later.
     */
    public void startConnection(BillingClientStateListener listener) {
        ready = true;
        listener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK));
    }

    public void endConnection() {
        ready = false;
    }

    public boolean isReady() {
        return ready;
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener listener) {
        List<Purchase> purchases = new ArrayList<>();
        for (String productId : ownedProducts) {
            purchases.add(new Purchase(productId));
        }
        listener.onQueryPurchasesResponse(new BillingResult(BillingResponseCode.OK), purchases);
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params,
                                         ProductDetailsResponseListener listener) {
        List<ProductDetails> details = new ArrayList<>();
        details.add(new ProductDetails(params.productId));
        listener.onProductDetailsResponse(new BillingResult(BillingResponseCode.OK), details);
    }

    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        lastFlowProductId = params.productDetails.getProductId();
        return new BillingResult(BillingResponseCode.OK);
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params,
                                    AcknowledgePurchaseResponseListener listener) {
        listener.onAcknowledgePurchaseResponse(new BillingResult(BillingResponseCode.OK));
    }

    public static class Builder {
        /**
         * The listener is dropped, so no purchase update ever reaches the app, whereas the real
         * client reports purchase results to it.
         */
        public Builder setListener(PurchasesUpdatedListener listener) {
            return this;
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        public BillingClient build() {
            return new BillingClient();
        }
    }
}
