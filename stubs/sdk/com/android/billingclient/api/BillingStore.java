/**
 * Stand-in for the Play Store behind the Google Play Billing Library (not available here): an
 * in-memory catalogue of in-app products and the purchases owned, one per process. It starts
 * empty, with nothing owned.
 *
 * The public methods are test hooks: only a test's own call may use them, and nothing in the
 * library or the example calls them.
 */
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class BillingStore {

    /** sku -> price, in the order added. */
    private static final Map<String, String> catalogue = new LinkedHashMap<String, String>();
    /** purchase token -> owned purchase, in the order bought. */
    private static final Map<String, Purchase> owned = new LinkedHashMap<String, Purchase>();
    /** Token of the next purchase a test has paid for, or null when nobody pays. */
    private static String paidToken;

    private BillingStore() {
    }

    /** Test hook: puts an in-app product with its display price in the catalogue. */
    public static synchronized void addProduct(String sku, String price) {
        catalogue.put(sku, price);
    }

    /** Test hook: makes a purchase of sku, with that token, owned. */
    public static synchronized void addPurchase(String sku, String token) {
        owned.put(token, new Purchase(sku, token));
    }

    /** Test hook: the next purchase flow that can go ahead is paid and gets this token. */
    public static synchronized void payNextPurchase(String token) {
        paidToken = token;
    }

    /** Test hook: empty catalogue, nothing owned, nothing paid. */
    public static synchronized void reset() {
        catalogue.clear();
        owned.clear();
        paidToken = null;
    }

    static synchronized String priceOf(String sku) {
        return catalogue.get(sku);
    }

    static synchronized boolean owns(String sku) {
        for (Purchase p : owned.values()) {
            if (p.getSku().equals(sku)) {
                return true;
            }
        }
        return false;
    }

    static synchronized List<Purchase> ownedPurchases() {
        return new ArrayList<Purchase>(owned.values());
    }

    /** The new owned purchase if a payment was approved, else null (nobody paid). */
    static synchronized Purchase buy(String sku) {
        if (paidToken == null) {
            return null;
        }
        Purchase p = new Purchase(sku, paidToken);
        paidToken = null;
        owned.put(p.getPurchaseToken(), p);
        return p;
    }

    static synchronized boolean consume(String token) {
        return token != null && owned.remove(token) != null;
    }
}
