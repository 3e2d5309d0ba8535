/*
 * Keeps one interstitial VmaxAdView loaded. init creates it with the key and starts caching, and
 * the shared listener re-caches after each close. showInterstitialVideo plays the ad when it is
 * ready or started. init must run first, since it stores the activity used to reach the UI thread.
 */
package com.zenlavex.library;

import android.app.Activity;

import com.dorvero.android.ads.api.VmaxAdView;
import com.dorvero.android.ads.common.VmaxAdListener;
import com.dorvero.android.ads.exception.VmaxAdError;

public class VmaxInterstitialVideoWrapper {
    public static boolean interstitialVideoInited = false;
    private static Activity activity;
    private static int counter = 0;

    public static void init(Activity act, String key)
    {
        activity = act;

        interstitialVideoInited = true;
        vmaxInterstitialVideoAdView = new VmaxAdView(act, key, VmaxAdView.UX_INTERSTITIAL);
        vmaxInterstitialVideoAdView.setAdListener(listener);
        vmaxInterstitialVideoAdView.cacheAd();
    }

    public static VmaxAdView vmaxInterstitialVideoAdView = null;
    /**
     * Created when the class loads, before init; it reads vmaxInterstitialVideoAdView only when a
     * callback fires.
     */
    private static VmaxAdListener listener = new VmaxAdListener() {
        @Override
        public void onAdReady(VmaxAdView vmaxAd) {
        }

        @Override
        public void onAdError(VmaxAdError message) {
        }

        @Override
        public void onAdClose() {
            System.out.println("VMAX INTERSTITIAL VIDEO CLOSE");
            vmaxInterstitialVideoAdView.cacheAd();
        }

        @Override
        public void onAdMediaEnd(boolean isVideoAd, long timeWatched) {
        }
    };

    /**
     * Counts only STATE_AD_READY, while showInterstitialVideo also plays an ad in
     * STATE_AD_STARTED.
     */
    public static boolean isInterstitialVideoAvailable()
    {
        if (vmaxInterstitialVideoAdView == null)
        {
            return false;
        }
        else if (vmaxInterstitialVideoAdView.getAdState() == VmaxAdView.AdState.STATE_AD_READY)
        {

            return true;
        }
        else
        {
            return false;
        }
    }

    /**
     * Returns at once if init has not run, because the view is still null.
     */
    public static void showInterstitialVideo() {
        if (vmaxInterstitialVideoAdView != null)
        {
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    if (vmaxInterstitialVideoAdView != null) {

                        if (vmaxInterstitialVideoAdView.getAdState() == VmaxAdView.AdState.STATE_AD_READY || vmaxInterstitialVideoAdView.getAdState() == VmaxAdView.AdState.STATE_AD_STARTED) {
                            // The next ad is cached when this one closes.
                            vmaxInterstitialVideoAdView.showAd();
                        } else {
                            // When not ready, the call shows nothing and only starts another load,
                            // so the caller may retry later.
                            vmaxInterstitialVideoAdView.cacheAd();
                        }
                    }
                }
            });
        }
    }
}
