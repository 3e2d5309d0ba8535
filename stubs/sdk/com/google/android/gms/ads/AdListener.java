/** Stand-in for the Google Mobile Ads SDK (not available here): the ad event callbacks. Every method is empty, subclasses override what they need. */
package com.google.android.gms.ads;

public abstract class AdListener {

    public void onAdClosed() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdLeftApplication() {
    }

    public void onAdOpened() {
    }

    public void onAdLoaded() {
    }
}
