/*
 * Stand-in for Play Billing (com.android.billingclient.api.ProductDetailsResponseListener). Gets the products a query found.
 */
package com.android.billingclient.api;

import java.util.List;

public interface ProductDetailsResponseListener {

    void onProductDetailsResponse(BillingResult billingResult, List<ProductDetails> productDetailsList);
}
