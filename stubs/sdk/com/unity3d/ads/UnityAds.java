/**
 * Stand-in for the Unity Ads SDK (not available here): one game per process. A numeric game id
 * gives the default placements "video" and "rewardedVideo", each announced ready; showing one
 * starts and completes at once, then it is ready again. Listener calls are posted to the main
 * thread, and the listener is the one given to the latest initialize.
 */
package com.unity3d.ads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.util.HashSet;
import java.util.Set;

public final class UnityAds {

    public enum FinishState {
        /**
         * The SDK also reports SKIPPED and ERROR, which never occur here.
         */
        COMPLETED
    }

    public enum UnityAdsError {
        /**
         * The SDK has more error kinds; only these two arise here.
         */
        INVALID_ARGUMENT,
        SHOW_ERROR
    }

    /**
     * The SDK takes placement ids from the game's configuration; here only these exist.
     */
    private static final String[] DEFAULT_PLACEMENTS = {"video", "rewardedVideo"};

    private static IUnityAdsListener listener;
    private static final Set<String> ready = new HashSet<String>();
    /** Counts initialize calls, so a placement of an earlier game does not become ready. */
    private static int game;

    private UnityAds() {
    }

    /** Starts the game over with nothing ready. Test mode changes nothing: every ad here is a stand-in. */
    public static synchronized void initialize(Activity activity, final String gameId, IUnityAdsListener l, boolean testMode) {
        listener = l;
        ready.clear();
        game++;
        if (gameId == null || !gameId.matches("\\d+")) {
            post(new Runnable() {
                @Override
                public void run() {
                    IUnityAdsListener current = currentListener();
                    if (current != null) {
                        current.onUnityAdsError(UnityAdsError.INVALID_ARGUMENT, "Game id is not numeric: '" + gameId + "'");
                    }
                }
            });
            return;
        }
        for (String placement : DEFAULT_PLACEMENTS) {
            postReady(placement);
        }
    }

    public static synchronized boolean isReady(String placementId) {
        return ready.contains(placementId);
    }

    /** A ready placement posts onUnityAdsStart, then onUnityAdsFinish(COMPLETED) and is ready again; any other gives SHOW_ERROR. */
    public static synchronized void show(Activity activity, final String placementId) {
        if (!ready.remove(placementId)) {
            post(new Runnable() {
                @Override
                public void run() {
                    IUnityAdsListener current = currentListener();
                    if (current != null) {
                        current.onUnityAdsError(UnityAdsError.SHOW_ERROR, "Placement is not ready: '" + placementId + "'");
                    }
                }
            });
            return;
        }
        post(new Runnable() {
            @Override
            public void run() {
                IUnityAdsListener current = currentListener();
                if (current != null) {
                    current.onUnityAdsStart(placementId);
                }
            }
        });
        post(new Runnable() {
            @Override
            public void run() {
                IUnityAdsListener current = currentListener();
                if (current != null) {
                    current.onUnityAdsFinish(placementId, FinishState.COMPLETED);
                }
            }
        });
        postReady(placementId);
    }

    /** Posts the placement becoming ready and onUnityAdsReady. */
    private static void postReady(final String placementId) {
        final int forGame = game;
        post(new Runnable() {
            @Override
            public void run() {
                IUnityAdsListener current;
                synchronized (UnityAds.class) {
                    if (forGame != game) {
                        return;
                    }
                    ready.add(placementId);
                    current = listener;
                }
                if (current != null) {
                    current.onUnityAdsReady(placementId);
                }
            }
        });
    }

    private static synchronized IUnityAdsListener currentListener() {
        return listener;
    }

    private static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }
}
