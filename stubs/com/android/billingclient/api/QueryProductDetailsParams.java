/*
 * Stand-in for Play Billing (com.android.billingclient.api.QueryProductDetailsParams). The products a details query asks for.
 */
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.List;

public final class QueryProductDetailsParams {

    final List<Product> products = new ArrayList<>();

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        private final QueryProductDetailsParams params = new QueryProductDetailsParams();

        /**
         * Any list is accepted here, even an empty one or one of mixed product types, both of
         * which Play Billing rejects.
         */
        public Builder setProductList(List<Product> products) {
            params.products.clear();
            params.products.addAll(products);
            return this;
        }

        public QueryProductDetailsParams build() {
            return params;
        }
    }

    public static final class Product {

        String productId;
        String productType;

        public static Builder newBuilder() {
            return new Builder();
        }

        public static class Builder {
            private final Product product = new Product();

            public Builder setProductId(String id) {
                product.productId = id;
                return this;
            }

            public Builder setProductType(String type) {
                product.productType = type;
                return this;
            }

            public Product build() {
                return product;
            }
        }
    }
}
