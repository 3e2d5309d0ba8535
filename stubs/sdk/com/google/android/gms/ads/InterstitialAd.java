/** Stand-in for the Google Mobile Ads SDK (not available here): a full screen ad that opens and closes at once when shown. */
package com.google.android.gms.ads;

import android.content.Context;

public final class InterstitialAd {

    private String adUnitId;
    private AdListener adListener;
    private boolean loaded;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String id) {
        adUnitId = id;
    }

    public void setAdListener(AdListener listener) {
        adListener = listener;
    }

    /** Posts the result: loaded (then onAdLoaded) for a well formed ad unit id, else onAdFailedToLoad(ERROR_CODE_INVALID_REQUEST). */
    public void loadAd(AdRequest request) {
        final boolean ok = request != null && AdUnits.isWellFormed(adUnitId);
        AdUnits.post(new Runnable() {
            @Override
            public void run() {
                if (ok) {
                    loaded = true;
                }
                AdListener l = adListener;
                if (l == null) {
                    return;
                }
                if (ok) {
                    l.onAdLoaded();
                } else {
                    l.onAdFailedToLoad(AdRequest.ERROR_CODE_INVALID_REQUEST);
                }
            }
        });
    }

    public boolean isLoaded() {
        return loaded;
    }

    /** Uses up the loaded ad and posts onAdOpened then onAdClosed; does nothing when no ad is loaded. */
    public void show() {
        if (!loaded) {
            return;
        }
        loaded = false;
        // Unlike the SDK, no ad is displayed: onAdClosed follows onAdOpened without the user
        // dismissing anything.
        AdUnits.post(new Runnable() {
            @Override
            public void run() {
                AdListener l = adListener;
                if (l != null) {
                    l.onAdOpened();
                }
            }
        });
        AdUnits.post(new Runnable() {
            @Override
            public void run() {
                AdListener l = adListener;
                if (l != null) {
                    l.onAdClosed();
                }
            }
        });
    }
}
