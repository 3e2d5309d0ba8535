/*
 * Keeps a second AdMob interstitial that has no native callbacks and no offline fallback. init
 * stores the activity and kids flag, clears readiness, creates the ad with a listener and starts
 * the first load. onAdLoaded sets isTriggeredAdsReady, and onAdClosed clears it and reloads.
 * showTriggeredAds shows the loaded ad or starts another load. init must run before the other
 * methods, since they use the static activity and ad.
 */
package com.zenlavex.library;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

public class AdMobTriggeredAdsWrapper extends Activity {
    private static Activity activity;
    private static boolean isDirectedForKids = false;

    private static InterstitialAd mInterstitialAd;
    /**
     * This public field shares its name with the method below. Besides the listener and init, any
     * caller can write it.
     */
    public static boolean isTriggeredAdsReady = false;

    public static void init(Activity act, String key, boolean directedForKids) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int locationPermission = ContextCompat.checkSelfPermission(act, Manifest.permission.ACCESS_FINE_LOCATION);
            switch (locationPermission) {
                case PackageManager.PERMISSION_DENIED:
                    ActivityCompat.requestPermissions(act, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 189);
                default:
                    break;
            }
        }

        activity = act;
        // Cleared so that a repeated init does not report an earlier ad as ready before the new
        // one loads.
        isTriggeredAdsReady = false;
        isDirectedForKids = directedForKids;

        mInterstitialAd = new InterstitialAd(act);

        mInterstitialAd.setAdUnitId(key);
        mInterstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                // A shown interstitial is used up, so readiness drops and a replacement load
                // starts.
                isTriggeredAdsReady = false;
                requestNewInterstitial();
            }

            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                isTriggeredAdsReady = true;
            }

        });

        requestNewInterstitial();

    }

    private static void requestNewInterstitial() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AdRequest adRequest;
                // The child-directed tag is added only when init got directedForKids true. Both
                // branches register the same five test devices.
                if (isDirectedForKids) {
                    adRequest = new AdRequest.Builder()
                            .addTestDevice("3F92BB548ED7C9907ADBD48E0D04156B")
                            .addTestDevice("04488556B4D9C54E6BCB648EBFBD17F3")
                            .addTestDevice("418A2F3DFA19C836BBD58D39CA18986D")
                            .addTestDevice("DE9D5B2CA2A4F0DDB40E8FA2768D8250")
                            .addTestDevice("27990E5B90E5575BA5C26A0CD88A6B90")
                            .tagForChildDirectedTreatment(true)
                            .build();
                } else {
                    adRequest = new AdRequest.Builder()
                            .addTestDevice("3F92BB548ED7C9907ADBD48E0D04156B")
                            .addTestDevice("04488556B4D9C54E6BCB648EBFBD17F3")
                            .addTestDevice("418A2F3DFA19C836BBD58D39CA18986D")
                            .addTestDevice("DE9D5B2CA2A4F0DDB40E8FA2768D8250")
                            .addTestDevice("27990E5B90E5575BA5C26A0CD88A6B90")
                            .build();
                }
                mInterstitialAd.loadAd(adRequest);
            }
        });
    }

    public static void showTriggeredAds() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Showing when nothing is loaded shows nothing and starts a new load, so a failed
                // load is tried again.
                if (mInterstitialAd.isLoaded()) {
                    mInterstitialAd.show();
                } else {
                    requestNewInterstitial();
                }
            }
        });
    }

    /**
     * Reports the flag set by onAdLoaded, not a live isLoaded() check, so it can differ from what
     * showTriggeredAds sees on the UI thread.
     */
    public static boolean isTriggeredAdsReady() {
        return isTriggeredAdsReady;
    }
}
