/*
 * Keeps one AdMob interstitial in static state and falls back to a local offline ad screen when no
 * ad is loaded. init stores the activity, the fallback drawable id and package name, creates the
 * ad, attaches a listener and starts the first load. showInterstitialAds shows the loaded ad, or
 * starts a new load and opens OfflineAdsActivity. When an ad closes, the listener starts a reload
 * and tells native code. isAdsLoaded mirrors readiness for isInterstitialReady. init must run
 * before any other method, because each of them uses the static activity or ad.
 */
package com.zenlavex.library;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

public class AdMobInterstitialAdsWrapper {
    private static Activity activity;
    private static boolean isDirectedForKids = false;

    public static int INTERSTITIAL_OFFLINE;
    public static String PACKAGE_NAME;

    private static InterstitialAd mInterstitialAd;
    public static native void onInterstitialShown();

    public static native void onInterstitialDismissed();

    public static void init(Activity act, String key, int interstitialR, String OfflinePackageName, boolean directedForKids) {
        // On API 23 and above, fine location is checked at runtime and requested with code 189
        // when denied; nothing in this class reads the result.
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
        isDirectedForKids = directedForKids;

        INTERSTITIAL_OFFLINE = interstitialR;
        PACKAGE_NAME = OfflinePackageName;

        mInterstitialAd = new InterstitialAd(act);

        mInterstitialAd.setAdUnitId(key);
        mInterstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                // A shown interstitial is used up, so a new load starts before native code is told
                // the ad was dismissed.
                requestNewInterstitial();
                onInterstitialDismissed();

                // The flag is cleared and then checked again on the UI thread. It turns true there
                // only if the new load has already finished; otherwise onAdLoaded sets it later.
                isAdsLoaded = false;

                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (mInterstitialAd.isLoaded()) {
                            isAdsLoaded = true;
                        }

                    }
                });
            }

            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                isAdsLoaded = true;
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

    /**
     * Written by the listener callbacks and read by isInterstitialReady; it starts false until the
     * first load completes.
     */
    private static boolean isAdsLoaded = false;

    public static boolean isInterstitialReady() {
        return isAdsLoaded;
    }

    public static void showInterstitialAds() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Native code is notified before show() is called.
                if (mInterstitialAd.isLoaded()) {
                    onInterstitialShown();
                    mInterstitialAd.show();
                } else {
                    // With nothing loaded, a new load is started and the offline screen is shown
                    // in its place, so every call shows something.
                    requestNewInterstitial();
                    showOfflineInterstitial();
                }
            }
        });
    }

    public static void showOfflineInterstitial() {
        // Passes the drawable resource id and package name given to init under the keys "DRAWABLE"
        // and "PACKAGE".
        Intent intent = new Intent(activity, OfflineAdsActivity.class);
        intent.putExtra("DRAWABLE", INTERSTITIAL_OFFLINE);
        intent.putExtra("PACKAGE", PACKAGE_NAME);
        activity.startActivity(intent);
    }
}
