/**
 * Stand-in for the Google Play Billing Library 1.x (not available here): talks to the in-memory
 * BillingStore of this process instead of the Play Store. Nobody pays, so a purchase flow ends
 * USER_CANCELED unless a test approved the payment. Every listener call is posted to the main thread.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.List;

public final class BillingClient {

    /** Response codes. */
    @Retention(RetentionPolicy.SOURCE)
    public @interface BillingResponse {
        /**
         * Lacks the library's other codes, such as BILLING_UNAVAILABLE (3) and ERROR (6).
         */
        int SERVICE_DISCONNECTED = -1;
        int OK = 0;
        int USER_CANCELED = 1;
        int ITEM_UNAVAILABLE = 4;
        int ITEM_ALREADY_OWNED = 7;
        int ITEM_NOT_OWNED = 8;
    }

    /** Product types. The store's catalogue holds in-app products only. */
    @Retention(RetentionPolicy.SOURCE)
    public @interface SkuType {
        /**
         * No SUBS type here, unlike the library.
         */
        String INAPP = "inapp";
    }

    public static final class Builder {
        private final Context context;
        private PurchasesUpdatedListener listener;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public BillingClient build() {
            if (context == null || listener == null) {
                throw new IllegalArgumentException("A context and a PurchasesUpdatedListener are required");
            }
            return new BillingClient(listener);
        }
    }

    private final PurchasesUpdatedListener purchasesListener;
    private volatile boolean ready;

    private BillingClient(PurchasesUpdatedListener listener) {
        purchasesListener = listener;
    }

    /** Posts onBillingSetupFinished(OK); the client is ready from then on. */
    public void startConnection(final BillingClientStateListener listener) {
        post(new Runnable() {
            @Override
            public void run() {
                ready = true;
                // Always OK, and onBillingServiceDisconnected is never called, unlike the library.
                listener.onBillingSetupFinished(BillingResponse.OK);
            }
        });
    }

    public boolean isReady() {
        return ready;
    }

    /** Posts OK with the catalogue entries among the asked SKUs (none for subscriptions). */
    public void querySkuDetailsAsync(String skuType, List<String> skus, final SkuDetailsResponseListener listener) {
        final SkuDetails.SkuDetailsResult result;
        if (!ready) {
            result = new SkuDetails.SkuDetailsResult(BillingResponse.SERVICE_DISCONNECTED, null);
        } else {
            List<SkuDetails> found = new ArrayList<SkuDetails>();
            if (SkuType.INAPP.equals(skuType) && skus != null) {
                for (String sku : skus) {
                    String price = BillingStore.priceOf(sku);
                    if (price != null) {
                        found.add(new SkuDetails(sku, price));
                    }
                }
            }
            result = new SkuDetails.SkuDetailsResult(BillingResponse.OK, found);
        }
        post(new Runnable() {
            @Override
            public void run() {
                listener.onSkuDetailsResponse(result);
            }
        });
    }

    /** The owned purchases of that type; a null list when not connected. */
    public Purchase.PurchasesResult queryPurchases(String skuType) {
        if (!ready) {
            return new Purchase.PurchasesResult(null);
        }
        List<Purchase> owned = SkuType.INAPP.equals(skuType) ? BillingStore.ownedPurchases() : new ArrayList<Purchase>();
        return new Purchase.PurchasesResult(owned);
    }

    /**
     * Returns OK when the purchase flow could start, else the error, which is also posted to the
     * PurchasesUpdatedListener. A started flow posts USER_CANCELED, or OK with the new purchase
     * when a test approved payment with BillingStore.payNextPurchase.
     */
    public int launchBillingFlow(Activity activity, BillingFlowParams params) {
        final int launch;
        final int outcome;
        final List<Purchase> purchases;
        if (!ready) {
            launch = outcome = BillingResponse.SERVICE_DISCONNECTED;
            purchases = null;
        } else if (!SkuType.INAPP.equals(params.getSkuType()) || BillingStore.priceOf(params.getSku()) == null) {
            launch = outcome = BillingResponse.ITEM_UNAVAILABLE;
            purchases = null;
        } else if (BillingStore.owns(params.getSku())) {
            launch = outcome = BillingResponse.ITEM_ALREADY_OWNED;
            purchases = null;
        } else {
            launch = BillingResponse.OK;
            Purchase bought = BillingStore.buy(params.getSku());
            if (bought == null) {
                outcome = BillingResponse.USER_CANCELED;
                purchases = null;
            } else {
                outcome = BillingResponse.OK;
                purchases = new ArrayList<Purchase>();
                purchases.add(bought);
            }
        }
        post(new Runnable() {
            @Override
            public void run() {
                purchasesListener.onPurchasesUpdated(outcome, purchases);
            }
        });
        return launch;
    }

    /** Posts OK when the token belongs to an owned purchase, which is then no longer owned; else ITEM_NOT_OWNED. */
    public void consumeAsync(final String purchaseToken, final ConsumeResponseListener listener) {
        final int code;
        if (!ready) {
            code = BillingResponse.SERVICE_DISCONNECTED;
        } else if (BillingStore.consume(purchaseToken)) {
            code = BillingResponse.OK;
        } else {
            code = BillingResponse.ITEM_NOT_OWNED;
        }
        post(new Runnable() {
            @Override
            public void run() {
                listener.onConsumeResponse(purchaseToken, code);
            }
        });
    }

    private static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }
}
