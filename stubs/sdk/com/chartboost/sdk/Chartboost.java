/**
 * Stand-in for the Chartboost SDK (not available here): one session per process. A session started
 * with a non-empty app id and signature can cache interstitials per location; showing one displays
 * and dismisses it at once. Delegate calls are posted to the main thread, and the delegate is the
 * one set when the call runs.
 */
package com.chartboost.sdk;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.chartboost.sdk.Model.CBError;

import java.util.HashSet;
import java.util.Set;

public final class Chartboost {

    private static boolean started;
    private static ChartboostDelegate delegate;
    private static final Set<String> cached = new HashSet<String>();
    /** Counts sessions, so a cache asked for in an earlier session does not land in this one. */
    private static int session;

    private Chartboost() {
    }

    /** Starts a new session, with nothing cached; it only counts when both keys are non-empty. */
    public static synchronized void startWithAppId(Activity activity, String appId, String appSignature) {
        started = appId != null && !appId.isEmpty() && appSignature != null && !appSignature.isEmpty();
        cached.clear();
        session++;
    }

    /** Nothing is kept per activity in this stand-in. */
    public static void onCreate(Activity activity) {
    }

    public static synchronized void setDelegate(ChartboostDelegate d) {
        delegate = d;
    }

    /** Posts the location becoming cached and didCacheInterstitial, or didFailToLoadInterstitial(SESSION_NOT_STARTED). */
    public static synchronized void cacheInterstitial(final String location) {
        if (!started) {
            postFailure(location, CBError.CBImpressionError.SESSION_NOT_STARTED);
            return;
        }
        final int forSession = session;
        post(new Runnable() {
            @Override
            public void run() {
                ChartboostDelegate d;
                synchronized (Chartboost.class) {
                    if (forSession != session) {
                        return;
                    }
                    cached.add(location);
                    d = delegate;
                }
                if (d != null) {
                    d.didCacheInterstitial(location);
                }
            }
        });
    }

    public static synchronized boolean hasInterstitial(String location) {
        return cached.contains(location);
    }

    /** Uses up the cached location and posts didDisplayInterstitial then didDismissInterstitial; without one, didFailToLoadInterstitial(NO_AD_FOUND). */
    public static synchronized void showInterstitial(final String location) {
        if (!cached.remove(location)) {
            postFailure(location, CBError.CBImpressionError.NO_AD_FOUND);
            return;
        }
        post(new Runnable() {
            @Override
            public void run() {
                ChartboostDelegate d = currentDelegate();
                if (d != null) {
                    d.didDisplayInterstitial(location);
                }
            }
        });
        post(new Runnable() {
            @Override
            public void run() {
                ChartboostDelegate d = currentDelegate();
                if (d != null) {
                    d.didDismissInterstitial(location);
                }
            }
        });
    }

    private static void postFailure(final String location, final CBError.CBImpressionError error) {
        post(new Runnable() {
            @Override
            public void run() {
                ChartboostDelegate d = currentDelegate();
                if (d != null) {
                    d.didFailToLoadInterstitial(location, error);
                }
            }
        });
    }

    private static synchronized ChartboostDelegate currentDelegate() {
        return delegate;
    }

    private static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }
}
