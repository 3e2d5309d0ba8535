/*
 * Wraps Unity Ads rewarded video behind static calls. init starts the SDK with a listener and
 * keeps the activity, so it must run before showRewardedVideo. Both showRewardedVideo and
 * isRewardedVideoLoaded check readiness of the one stored placement id. Finished or failed videos
 * are reported to native code through the two native callbacks.
 */
package com.zenlavex.library;

import android.app.Activity;

import com.unity3d.ads.IUnityAdsListener;
import com.unity3d.ads.UnityAds;

public class UnityAdsWrapper {

    private static Activity activity;
    private static String VIDEO_PLACEMENT_ID = "rewardedVideo";
    private static boolean TEST_MODE = false;

    public static void init(Activity act, String gameID) {
        activity = act;
        UnityAds.initialize(activity, gameID, new IUnityAdsListener() {
            @Override
            public void onUnityAdsReady(String placementId) {

            }

            @Override
            public void onUnityAdsStart(String placementId) {

            }

            @Override
            public void onUnityAdsFinish(String placementId, UnityAds.FinishState finishState) {
                // Only a completed view reports success; skipped or other finish states report
                // nothing.
                if (finishState == UnityAds.FinishState.COMPLETED) {
                    onVideoSuccess();
                }
            }

            @Override
            public void onUnityAdsError(UnityAds.UnityAdsError unityAdsError, String message) {
                // Every SDK error, whatever its kind, is reported to native code as a cancel.
                onVideoCanceled();
            }
        }, TEST_MODE);
    }

    public static void setVideoPlacementId(String id)
    {
        VIDEO_PLACEMENT_ID = id;
    }

    public static void showRewardedVideo()
    {
        // When the placement is not ready the call does nothing, and neither native callback
        // fires.
        if(UnityAds.isReady(VIDEO_PLACEMENT_ID))
        {
            UnityAds.show(activity, VIDEO_PLACEMENT_ID);
        }
    }

    public static boolean isRewardedVideoLoaded()
    {
        if(UnityAds.isReady(VIDEO_PLACEMENT_ID))
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    public static native void onVideoSuccess();
    public static native void onVideoCanceled();
}
