/*
 * Keeps the text and image URIs of the most recent native content ad in static fields. init stores
 * the activity and ad unit id and starts a timer that calls loadNativeAd once a minute. Each load
 * is built on the UI thread, and its content-ad listener overwrites the fields.
 * loadNativeAdInstallApp requests app-install ads, but its listener stores nothing. init must run
 * before either load method, since both use activity and KEY.
 */
package com.zenlavex.library;

import android.app.Activity;
import android.net.Uri;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.formats.NativeAppInstallAd;
import com.google.android.gms.ads.formats.NativeContentAd;

import java.util.Timer;
import java.util.TimerTask;

public class AdMobNativeAdvancedWrapper {
    private static Activity activity;
    private static String KEY;

    public static void init(Activity act, String id) {
        activity = act;
        KEY = id;

        // refresh ads interval
        TimerTask ttask = new TimerTask() {
            @Override
            public void run() {
                loadNativeAd();
            }
        };

        Timer timer = new Timer();
        // The first load happens after 500 ms, then one load every 60000 ms (one minute). The task
        // runs on the timer thread; loadNativeAd hands the load to the UI thread.
        timer.schedule(ttask, 500L, 60000L);
    }

    public static void loadNativeAd() {
        // Built and loaded on the UI thread, as the SDK requires, whichever thread calls.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AdLoader.Builder builder = new AdLoader.Builder(activity, KEY);

                AdLoader adLoader = builder.forContentAd(new NativeContentAd.OnContentAdLoadedListener() {
                    @Override
                    public void onContentAdLoaded(NativeContentAd ad) {
                        // String.valueOf turns a missing asset into the text "null" rather than a
                        // null field.
                        HEADLINE = String.valueOf(ad.getHeadline());
                        DESCRIPTION = String.valueOf(ad.getBody());
                        ACTION_TEXT = String.valueOf(ad.getCallToAction());
                        ADVERTISER = String.valueOf(ad.getAdvertiser());

                        // The logo is optional; when it is absent an empty Uri is stored, so
                        // LOGO_URI is not null after the first ad.
                        if (ad.getLogo() != null) {
                            LOGO_URI = ad.getLogo().getUri();
                        } else {
                            LOGO_URI = Uri.parse("");
                        }

                        // main content
                        CONTENT_IMAGE_URI = ad.getImages().get(0).getUri();
                    }

                }).withAdListener(new AdListener() {
                    // A failed load is ignored; the next timer tick, one minute later, tries
                    // again.
                    @Override
                    public void onAdFailedToLoad(int errorCode) {
                    }
                }).build();

                adLoader.loadAd(new AdRequest.Builder()
                        .addTestDevice("3F92BB548ED7C9907ADBD48E0D04156B")
                        .addTestDevice("04488556B4D9C54E6BCB648EBFBD17F3")
                        .addTestDevice("418A2F3DFA19C836BBD58D39CA18986D")
                        .addTestDevice("DE9D5B2CA2A4F0DDB40E8FA2768D8250")
                        .addTestDevice("27990E5B90E5575BA5C26A0CD88A6B90")
                        .build());
            }
        });
    }

    /**
     * Runs on the calling thread, unlike loadNativeAd. The request has no test devices and no
     * child tag, and the loaded ad is dropped by the empty listener.
     */
    public static void loadNativeAdInstallApp() {
        AdLoader.Builder builder = new AdLoader.Builder(activity, KEY);

        AdLoader adLoader = builder.forAppInstallAd(new NativeAppInstallAd.OnAppInstallAdLoadedListener() {
            @Override
            public void onAppInstallAdLoaded(NativeAppInstallAd ad) {

            }

        }).withAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(int errorCode) {
            }
        }).build();

        adLoader.loadAd(new AdRequest.Builder().build());

    }

    /**
     * All six stay null until the first content ad loads, and each later ad replaces them.
     */
    private static String HEADLINE, DESCRIPTION, ACTION_TEXT, ADVERTISER;
    private static Uri LOGO_URI, CONTENT_IMAGE_URI;
}
