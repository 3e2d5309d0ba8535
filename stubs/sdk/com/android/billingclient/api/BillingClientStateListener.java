/** Stand-in for the Google Play Billing Library 1.x (not available here): connection callbacks. */
package com.android.billingclient.api;

public interface BillingClientStateListener {

    void onBillingSetupFinished(@BillingClient.BillingResponse int responseCode);

    void onBillingServiceDisconnected();
}
