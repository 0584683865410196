/*
 * Stand-in for Play Billing (com.android.billingclient.api.BillingClient). There is no store here: it connects, finds no products, reports only the purchases a test put in ownedForTest (none otherwise, so the app stays unpaid) and cannot launch a purchase. Replies come on the main thread, as the real client's do.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BillingClient {

    public interface ProductType {
        String INAPP = "inapp";
        String SUBS = "subs";
    }

    public interface BillingResponseCode {
        int SERVICE_DISCONNECTED = -1;
        int FEATURE_NOT_SUPPORTED = -2;
        int OK = 0;
        int USER_CANCELED = 1;
        int SERVICE_UNAVAILABLE = 2;
        int BILLING_UNAVAILABLE = 3;
        int ITEM_UNAVAILABLE = 4;
        int DEVELOPER_ERROR = 5;
        int ERROR = 6;
    }

    /** Test seam: the purchases the store reports as owned, by product type. Only tests fill it. */
    public static final Map<String, List<Purchase>> ownedForTest = new HashMap<>();

    private final Handler main = new Handler(Looper.getMainLooper());
    private boolean ready;

    private BillingClient() {
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static class Builder {
        /**
         * The listener is dropped, so no purchase update is ever reported, unlike Play Billing,
         * which sends each flow's outcome to it.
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

    public boolean isReady() {
        return ready;
    }

    public void startConnection(final BillingClientStateListener listener) {
        ready = true;
        main.post(() -> listener.onBillingSetupFinished(result(BillingResponseCode.OK)));
    }

    public void endConnection() {
        ready = false;
    }

    /**
     * Returns BILLING_UNAVAILABLE and opens no purchase screen, whereas the library launches the
     * flow.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        return result(BillingResponseCode.BILLING_UNAVAILABLE);
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, final ProductDetailsResponseListener listener) {
        final BillingResult result = result(ready ? BillingResponseCode.OK : BillingResponseCode.SERVICE_DISCONNECTED);
        // The found products are an empty list here, whatever the params ask for.
        main.post(() -> listener.onProductDetailsResponse(result, new ArrayList<>()));
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, final PurchasesResponseListener listener) {
        final BillingResult result = result(ready ? BillingResponseCode.OK : BillingResponseCode.SERVICE_DISCONNECTED);
        List<Purchase> owned = ownedForTest.get(params.productType);
        final List<Purchase> purchases = new ArrayList<>(ready && owned != null ? owned : Collections.emptyList());
        main.post(() -> listener.onQueryPurchasesResponse(result, purchases));
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, final AcknowledgePurchaseResponseListener listener) {
        final BillingResult result = result(ready ? BillingResponseCode.OK : BillingResponseCode.SERVICE_DISCONNECTED);
        main.post(() -> listener.onAcknowledgePurchaseResponse(result));
    }

    private static BillingResult result(int code) {
        String message = code == BillingResponseCode.OK ? "" : code == BillingResponseCode.BILLING_UNAVAILABLE
                ? "Billing is unavailable" : "Billing service disconnected";
        return BillingResult.newBuilder().setResponseCode(code).setDebugMessage(message).build();
    }
}
