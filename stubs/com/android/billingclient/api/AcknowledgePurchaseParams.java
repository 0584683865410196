/*
 * Stand-in for Play Billing (com.android.billingclient.api.AcknowledgePurchaseParams). The token of the purchase to acknowledge.
 */
package com.android.billingclient.api;

public final class AcknowledgePurchaseParams {

    String purchaseToken;

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        private final AcknowledgePurchaseParams params = new AcknowledgePurchaseParams();

        public Builder setPurchaseToken(String token) {
            params.purchaseToken = token;
            return this;
        }

        /**
         * An unset token stays null here; Play Billing's build throws instead.
         */
        public AcknowledgePurchaseParams build() {
            return params;
        }
    }
}
