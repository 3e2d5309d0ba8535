/*
 * Shows full-screen interstitial ads through the Chartboost SDK, and falls back to a locally
 * launched OfflineAdsActivity when the SDK is switched off or has no ad cached. initWithKey must
 * run first. It stores the activity, keys, offline drawable id and package name in static fields,
 * decides from the API level and device memory whether the SDK is used, and then starts it. Every
 * public show method goes through showInterstitial. The shared delegate reports display and
 * dismissal back to native code, and load failures are only printed in debug mode.
 */
package com.zenlavex.library;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.chartboost.sdk.Chartboost;
import com.chartboost.sdk.ChartboostDelegate;
import com.chartboost.sdk.Model.CBError;

public class ChartboostWrapper {
    /**
     * Host activity set by initWithKey. Starting the SDK and launching the offline ad both use it,
     * so both need initWithKey to have run first.
     */
    private static Activity activity;
    /**
     * Drawable resource id handed to the offline ad screen under the DRAWABLE extra.
     */
    public static int INTERSTITIAL_OFFLINE;
    private static String APP_ID_KEY = "";
    private static String APP_SIGNATURE_KEY = "";
    private static final String LOCATION_DEFAULT = "Default";
    public static boolean DEBUG_MODE = false;
    /**
     * Package name handed to the offline ad screen under the PACKAGE extra.
     */
    public static String PACKAGE_NAME;
    /**
     * Package-private switch between the SDK and offline ads. It starts true, but every branch of
     * initWithKey overwrites it.
     */
    static boolean enabled = true;

    /**
     * Stores all configuration before touching the SDK, because createAds reads the static fields
     * rather than parameters. Calling it again replaces every value and runs createAds once more.
     */
    public static void initWithKey(Activity act, final String APPID, final String APPSIGNATURE, int interstitialR, String OfflinePackageName) {
        activity = act;
        APP_ID_KEY = APPID;
        APP_SIGNATURE_KEY = APPSIGNATURE;
        INTERSTITIAL_OFFLINE = interstitialR;
        PACKAGE_NAME = OfflinePackageName;
        // Memory info is fetched on every API level, but totalMem is read only on the branch for
        // API levels above JELLY_BEAN.
        ActivityManager actManager = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();
        actManager.getMemoryInfo(memInfo);
        // Chartboost is only used on devices with more than about 1 GB of RAM
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN) {
            long totalMemory = memInfo.totalMem;
            // The comparison is strict and in bytes. A device reporting 2,000,000,000 bytes
            // enables the SDK, while one reporting exactly 1,024,000,000 bytes leaves it off.
            if (totalMemory > 1024000000) {
                enabled = true;
            } else {
                enabled = false;
            }
        } else {
            // At or below JELLY_BEAN the SDK is never started, so every show call goes straight to
            // the offline ad.
            enabled = false;
        }

        // createAds does nothing unless enabled is true. On older or low-memory devices Chartboost
        // is never started and cd is never registered.
        createAds();
    }

    /**
     * Starts the SDK session for the activity, requests one interstitial for the Default location
     * and registers cd as the listener for ad events.
     */
    private static void createAds() {
        if (enabled) {
            Chartboost.startWithAppId(activity, APP_ID_KEY, APP_SIGNATURE_KEY);
            Chartboost.onCreate(activity);
            Chartboost.cacheInterstitial(LOCATION_DEFAULT);
            Chartboost.setDelegate(cd);
        }
    }

    /**
     * Picks one of three outcomes. When disabled, it shows the offline ad. When an ad is cached at
     * Default, it shows that ad. Otherwise it requests a new cache and shows the offline ad
     * meanwhile, so the user still sees an interstitial.
     */
    private static void showInterstitial() {
        if (!enabled) {
            showOfflineInterstitial();
        } else {
            if (Chartboost.hasInterstitial(LOCATION_DEFAULT)) {
                Chartboost.showInterstitial(LOCATION_DEFAULT);
            } else {
                // The cache request goes out before the fallback, so a later call may find an ad
                // ready. This call never waits for it.
                Chartboost.cacheInterstitial(LOCATION_DEFAULT);
                showOfflineInterstitial();
            }
        }
    }

    /**
     * This method, showInterstitialEN and showCrossInterstitial all behave the same, each
     * delegating to showInterstitial.
     */
    public static void showInterstitialID() {
        showInterstitial();
    }

    /**
     * Same path as showInterstitialID: a Chartboost ad when available, otherwise the offline ad.
     */
    public static void showInterstitialEN() {
        showInterstitial();
    }

    /**
     * Single shared delegate registered by createAds. It forwards display and dismissal to the
     * native callbacks and otherwise only logs.
     */
    public static ChartboostDelegate cd = new ChartboostDelegate() {
        @Override
        public void didCacheInterstitial(String location) {
            super.didCacheInterstitial(location);
            // A finished cache is only logged and no caller is told; showInterstitial checks
            // hasInterstitial itself at show time.
            if (DEBUG_MODE) System.out.println("CHARTBOOST INTERSTITIAL CACHED");
        }

        @Override
        public void didDisplayInterstitial(String location) {
            super.didDisplayInterstitial(location);
            // Native callback implemented through JNI. It fires only for Chartboost ads, never for
            // the offline activity.
            onInterstitialShown();
        }

        @Override
        public void didDismissInterstitial(String location) {
            super.didDismissInterstitial(location);
            onInterstitialDismissed();
        }

        @Override
        public void didFailToLoadInterstitial(String location, CBError.CBImpressionError error) {
            super.didFailToLoadInterstitial(location, error);
            // A load failure triggers neither a retry nor the offline fallback, and with
            // DEBUG_MODE off it is ignored. The chain prints a name for each listed error constant
            // and UNKNOWN for anything else.
            if (DEBUG_MODE) {
                if (error.equals(CBError.CBImpressionError.INTERNAL)) {
                    System.out.println("Chartboost INTERNAL");
                } else if (error.equals(CBError.CBImpressionError.INTERNET_UNAVAILABLE)) {
                    System.out.println("Chartboost INTERNET_UNAVAILABLE");
                } else if (error.equals(CBError.CBImpressionError.TOO_MANY_CONNECTIONS)) {
                    System.out.println("Chartboost TOO_MANY_CONNECTIONS");
                } else if (error.equals(CBError.CBImpressionError.WRONG_ORIENTATION)) {
                    System.out.println("Chartboost WRONG_ORIENTATION");
                } else if (error.equals(CBError.CBImpressionError.FIRST_SESSION_INTERSTITIALS_DISABLED)) {
                    System.out.println("Chartboost FIRST_SESSION_INTERSTITIALS_DISABLED");
                } else if (error.equals(CBError.CBImpressionError.NETWORK_FAILURE)) {
                    System.out.println("Chartboost NETWORK_FAILURE");
                } else if (error.equals(CBError.CBImpressionError.NO_AD_FOUND)) {
                    System.out.println("Chartboost NO_AD_FOUND");
                } else if (error.equals(CBError.CBImpressionError.SESSION_NOT_STARTED)) {
                    System.out.println("Chartboost SESSION_NOT_STARTED");
                } else if (error.equals(CBError.CBImpressionError.IMPRESSION_ALREADY_VISIBLE)) {
                    System.out.println("Chartboost IMPRESSION_ALREADY_VISIBLE");
                } else if (error.equals(CBError.CBImpressionError.NO_HOST_ACTIVITY)) {
                    System.out.println("Chartboost NO_HOST_ACTIVITY");
                } else if (error.equals(CBError.CBImpressionError.USER_CANCELLATION)) {
                    System.out.println("Chartboost USER_CANCELLATION");
                } else if (error.equals(CBError.CBImpressionError.INVALID_LOCATION)) {
                    System.out.println("Chartboost INVALID_LOCATION");
                } else if (error.equals(CBError.CBImpressionError.VIDEO_UNAVAILABLE)) {
                    System.out.println("Chartboost VIDEO_UNAVAILABLE");
                } else if (error.equals(CBError.CBImpressionError.VIDEO_ID_MISSING)) {
                    System.out.println("Chartboost VIDEO_ID_MISSING");
                } else if (error.equals(CBError.CBImpressionError.ERROR_PLAYING_VIDEO)) {
                    System.out.println("Chartboost ERROR_PLAYING_VIDEO");
                } else if (error.equals(CBError.CBImpressionError.INVALID_RESPONSE)) {
                    System.out.println("Chartboost INVALID_RESPONSE");
                } else if (error.equals(CBError.CBImpressionError.ASSETS_DOWNLOAD_FAILURE)) {
                    System.out.println("Chartboost ASSETS_DOWNLOAD_FAILURE");
                } else if (error.equals(CBError.CBImpressionError.ERROR_CREATING_VIEW)) {
                    System.out.println("Chartboost ERROR_CREATING_VIEW");
                } else if (error.equals(CBError.CBImpressionError.ERROR_DISPLAYING_VIEW)) {
                    System.out.println("Chartboost ERROR_DISPLAYING_VIEW");
                } else if (error.equals(CBError.CBImpressionError.INCOMPATIBLE_API_VERSION)) {
                    System.out.println("Chartboost INCOMPATIBLE_API_VERSION");
                } else if (error.equals(CBError.CBImpressionError.ERROR_LOADING_WEB_VIEW)) {
                    System.out.println("Chartboost ERROR_LOADING_WEB_VIEW");
                } else if (error.equals(CBError.CBImpressionError.ASSET_PREFETCH_IN_PROGRESS)) {
                    System.out.println("Chartboost ASSET_PREFETCH_IN_PROGRESS");
                } else if (error.equals(CBError.CBImpressionError.EMPTY_LOCAL_AD_LIST)) {
                    System.out.println("Chartboost EMPTY_LOCAL_AD_LIST");
                } else if (error.equals(CBError.CBImpressionError.ACTIVITY_MISSING_IN_MANIFEST)) {
                    System.out.println("Chartboost ACTIVITY_MISSING_IN_MANIFEST");
                } else if (error.equals(CBError.CBImpressionError.EMPTY_LOCAL_VIDEO_LIST)) {
                    System.out.println("Chartboost EMPTY_LOCAL_VIDEO_LIST");
                } else if (error.equals(CBError.CBImpressionError.END_POINT_DISABLED)) {
                    System.out.println("Chartboost END_POINT_DISABLED");
                } else if (error.equals(CBError.CBImpressionError.HARDWARE_ACCELERATION_DISABLED)) {
                    System.out.println("Chartboost HARDWARE_ACCELERATION_DISABLED");
                } else if (error.equals(CBError.CBImpressionError.PENDING_IMPRESSION_ERROR)) {
                    System.out.println("Chartboost PENDING_IMPRESSION_ERROR");
                } else {
                    System.out.println("Chartboost UNKNOWN");
                }
            }
        }
    };


    ///*******************************************************************************************************************///
    ///**************************************  OFFLINE ADS *************************************************************///
    ///*******************************************************************************************************************///

    public static void showOfflineInterstitial() {
        // Builds the launch intent from the drawable id and package name stored by initWithKey and
        // starts it from the stored activity. It runs both when the SDK is disabled and when no
        // Chartboost ad is cached.
        Intent intent = new Intent(activity, OfflineAdsActivity.class);
        intent.putExtra("DRAWABLE", INTERSTITIAL_OFFLINE);
        intent.putExtra("PACKAGE", PACKAGE_NAME);
        activity.startActivity(intent);
    }

    ///*******************************************************************************************************************///
    ///**************************************  NATIVE *************************************************************///
    ///*******************************************************************************************************************///

    public static native void onInterstitialShown();

    /**
     * Native hook implemented through JNI and called from cd when a Chartboost interstitial is
     * closed.
     */
    public static native void onInterstitialDismissed();

    /**
     * Takes the same route as the other show methods, so it too may end in the offline ad.
     */
    public static void showCrossInterstitial() {
        showInterstitial();
    }
}
