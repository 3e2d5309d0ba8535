/** Stand-in for the Google Mobile Ads SDK (not available here): shared checks of the stand-in ads (not part of the SDK's API). */
package com.google.android.gms.ads;

import android.os.Handler;
import android.os.Looper;

import java.util.regex.Pattern;

final class AdUnits {

    /** "ca-app-pub-", 16 digits of publisher, "/", 10 digits of ad slot. */
    private static final Pattern WELL_FORMED = Pattern.compile("ca-app-pub-(\\d{16})/(\\d{10})");

    private AdUnits() {
    }

    /** An ad is served only for a well formed ad unit id. */
    static boolean isWellFormed(String adUnitId) {
        return adUnitId != null && WELL_FORMED.matcher(adUnitId).matches();
    }

    /** Publisher digits of a well formed ad unit id. */
    static String publisher(String adUnitId) {
        return adUnitId.substring("ca-app-pub-".length(), adUnitId.indexOf('/'));
    }

    /** Slot digits of a well formed ad unit id. */
    static String slot(String adUnitId) {
        return adUnitId.substring(adUnitId.indexOf('/') + 1);
    }

    /** Every callback reaches the app on the main thread. */
    static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }
}
