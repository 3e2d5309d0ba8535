/*
 * Loads a full-screen network interstitial and, when none is ready at show time, opens
 * OfflineAdsActivity with a local image and a package name instead. init must run first: it caches
 * the activity and settings, creates the InterstitialAd with a listener and starts the first load.
 * isAdsLoaded is set in onAdLoaded and cleared when an ad closes, and closing also starts the next
 * load, so each shown ad is followed by a fresh request.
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

public class AdMobInterstitiaVideoAdsWrapper {

    private static Activity activity;

    private static InterstitialAd mInterstitialAd;
    private static boolean isDirectedForKids = false;
    private static boolean isAdsLoaded = false;

    public static int INTERSTITIAL_OFFLINE;
    public static String PACKAGE_NAME;

    /**
     * key is the ad unit ID; interstitialR is the drawable resource ID passed to the offline
     * screen along with OfflinePackageName.
     */
    public static void init(Activity act, final String key, int interstitialR, String OfflinePackageName, boolean directedForKids) {

        // check for location permission on Marshmallow and later
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                ContextCompat.checkSelfPermission(act,
                        Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_DENIED) {

            ActivityCompat.requestPermissions(act,
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                    189);
        }

        // Cache activity
        activity = act;
        isDirectedForKids = directedForKids;

        INTERSTITIAL_OFFLINE = interstitialR;
        PACKAGE_NAME = OfflinePackageName;

        mInterstitialAd = new InterstitialAd(act);
        mInterstitialAd.setAdUnitId(key);

        // Set an AdListener.
        mInterstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                // The listener runs on the UI thread, so loadAd is called at once. The flag is
                // then cleared, and the check below also runs at once, setting it back only if an
                // ad is already loaded; otherwise onAdLoaded sets it later.
                requestNewInterstitial();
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
     * Reports the flag kept by the listener, not a fresh isLoaded query.
     */
    public static boolean isInterstitialReady() {
        return isAdsLoaded;
    }

    public static void showInterstitialAds() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Decides by isLoaded, not by isAdsLoaded.
                if (mInterstitialAd.isLoaded()) {
                    mInterstitialAd.show();
                } else {
                    requestNewInterstitial();
                    // Starts a new load and shows the offline screen at once, without waiting for
                    // that load.
                    showOfflineInterstitial();
                }
            }
        });
    }

    public static void showOfflineInterstitial() {
        // Passes the drawable ID and package name under the keys DRAWABLE and PACKAGE; it needs
        // init to have cached the activity.
        Intent intent = new Intent(activity, OfflineAdsActivity.class);
        intent.putExtra("DRAWABLE", INTERSTITIAL_OFFLINE);
        intent.putExtra("PACKAGE", PACKAGE_NAME);
        activity.startActivity(intent);
    }
}
