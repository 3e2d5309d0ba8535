/** Stand-in for the Google Play Billing Library 1.x (not available here): result of consuming a purchase. */
package com.android.billingclient.api;

public interface ConsumeResponseListener {

    void onConsumeResponse(String purchaseToken, @BillingClient.BillingResponse int responseCode);
}
