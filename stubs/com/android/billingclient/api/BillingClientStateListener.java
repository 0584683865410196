/*
 * Stand-in for Play Billing (com.android.billingclient.api.BillingClientStateListener). Told when the client has connected.
 */
package com.android.billingclient.api;

public interface BillingClientStateListener {

    void onBillingSetupFinished(BillingResult billingResult);

    void onBillingServiceDisconnected();
}
