/** Stand-in for the Google Play Billing Library 1.x (not available here): a product of the catalogue and its price. */
package com.android.billingclient.api;

import java.util.List;

public final class SkuDetails {

    /**
     * Lacks the library's title, description and type.
     */
    private final String sku;
    private final String price;

    SkuDetails(String sku, String price) {
        this.sku = sku;
        this.price = price;
    }

    public String getSku() {
        return sku;
    }

    public String getPrice() {
        return price;
    }

    /** Answer of BillingClient.querySkuDetailsAsync; the list is null unless the code is OK. */
    public static final class SkuDetailsResult {
        private final int responseCode;
        private final List<SkuDetails> skuDetailsList;

        SkuDetailsResult(int responseCode, List<SkuDetails> skuDetailsList) {
            this.responseCode = responseCode;
            this.skuDetailsList = skuDetailsList;
        }

        @BillingClient.BillingResponse
        public int getResponseCode() {
            return responseCode;
        }

        public List<SkuDetails> getSkuDetailsList() {
            return skuDetailsList;
        }
    }
}
