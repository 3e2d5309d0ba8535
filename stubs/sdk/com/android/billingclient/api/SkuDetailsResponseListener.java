/** Stand-in for the Google Play Billing Library 1.x (not available here): result of a product query. */
package com.android.billingclient.api;

public interface SkuDetailsResponseListener {

    void onSkuDetailsResponse(SkuDetails.SkuDetailsResult result);
}
