/*
 * Stand-in for Play Billing (com.android.billingclient.api.QueryPurchasesParams). The product type whose owned purchases are asked for.
 */
package com.android.billingclient.api;

public final class QueryPurchasesParams {

    String productType;

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        private final QueryPurchasesParams params = new QueryPurchasesParams();

        public Builder setProductType(String type) {
            params.productType = type;
            return this;
        }

        public QueryPurchasesParams build() {
            return params;
        }
    }
}
