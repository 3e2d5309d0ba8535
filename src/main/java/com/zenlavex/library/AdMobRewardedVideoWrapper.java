/*
 * Drives the one rewarded-video instance from MobileAds and reports the outcome to native code.
 * init stores the activity, key and kids flag, gets the instance, starts a load and sets the
 * listener. On close, the listener calls onVideoSuccess if onRewarded fired during that viewing,
 * and onVideoCanceled otherwise, then reloads. A failed load is retried after 5 seconds. The
 * lifecycle overrides forward to mAd only while this class itself runs as an activity.
 */
package com.zenlavex.library;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;

import java.util.Timer;
import java.util.TimerTask;

public class AdMobRewardedVideoWrapper extends Activity {
    public static native void onVideoSuccess();

    public static native void onVideoCanceled();

    private static Activity activity;
    private static boolean isLoaded = false;

    private static boolean isDirectedForKids = false;
    private static String KEY;

    public static RewardedVideoAd mAd;

    private static void loadRewardedVideoAd() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AdRequest adRequest;
                // The child-directed tag is added only when init got directedForKids true. Both
                // branches register the same six test devices.
                if (isDirectedForKids) {
                    adRequest = new AdRequest.Builder()
                            .addTestDevice("3F92BB548ED7C9907ADBD48E0D04156B")
                            .addTestDevice("04488556B4D9C54E6BCB648EBFBD17F3")
                            .addTestDevice("418A2F3DFA19C836BBD58D39CA18986D")
                            .addTestDevice("DE9D5B2CA2A4F0DDB40E8FA2768D8250")
                            .addTestDevice("27990E5B90E5575BA5C26A0CD88A6B90")
                            .addTestDevice("3426CB7559697D23050DA73CD35C2BCE")
                            .tagForChildDirectedTreatment(true)
                            .build();
                } else {
                    adRequest = new AdRequest.Builder()
                            .addTestDevice("3F92BB548ED7C9907ADBD48E0D04156B")
                            .addTestDevice("04488556B4D9C54E6BCB648EBFBD17F3")
                            .addTestDevice("418A2F3DFA19C836BBD58D39CA18986D")
                            .addTestDevice("DE9D5B2CA2A4F0DDB40E8FA2768D8250")
                            .addTestDevice("27990E5B90E5575BA5C26A0CD88A6B90")
                            .addTestDevice("3426CB7559697D23050DA73CD35C2BCE")
                            .build();
                }

                // The ad unit key is passed with every load, because the instance comes from
                // MobileAds rather than being bound to one unit.
                mAd.loadAd(KEY, adRequest);
            }
        });
    }

    /**
     * Returns the cached flag. runOnUiThread runs the refresh at once when called on the UI
     * thread, so the result is current there. From another thread, the value returned predates the
     * posted refresh.
     */
    public static boolean isRewardedVideoLoaded() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                isLoaded = mAd.isLoaded();
            }
        });
        return isLoaded;
    }

    public static void showRewardedVideo() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // If nothing is loaded, the call does nothing and no listener callback follows.
                if (mAd.isLoaded()) {
                    mAd.show();
                }
            }
        });
    }

    /**
     * resume, pause and destroy pass this activity to mAd, and mAd must already have been created
     * by init.
     */
    @Override
    public void onResume() {
        mAd.resume(this);
        super.onResume();
    }

    @Override
    public void onPause() {
        mAd.pause(this);
        super.onPause();
    }

    @Override
    public void onDestroy() {
        mAd.destroy(this);
        super.onDestroy();
    }


    /**
     * Set by onRewarded and consumed on close, so one earned reward yields exactly one
     * onVideoSuccess.
     */
    private static boolean shouldRewarded = false;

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
        KEY = key;

        isDirectedForKids = directedForKids;

        mAd = MobileAds.getRewardedVideoAdInstance(activity);

        loadRewardedVideoAd();

        mAd.setRewardedVideoAdListener(new RewardedVideoAdListener() {
            @Override
            public void onRewardedVideoAdLoaded() {
                isLoaded = true;
            }

            @Override
            public void onRewardedVideoAdOpened() {
            }

            @Override
            public void onRewardedVideoStarted() {
            }

            @Override
            public void onRewardedVideoAdClosed() {
                // The closed video is used up until the reload below loads another.
                isLoaded = false;
                // The flag is reset before reporting, so a later viewing closed without a reward
                // reports canceled.
                if (shouldRewarded) {
                    shouldRewarded = false;
                    onVideoSuccess();
                } else {
                    onVideoCanceled();
                }

                // The next video is requested only after the outcome has been reported.
                loadRewardedVideoAd();
            }

            @Override
            public void onRewarded(RewardItem rewardItem) {
                shouldRewarded = true;
            }

            @Override
            public void onRewardedVideoAdLeftApplication() {
            }

            @Override
            public void onRewardedVideoAdFailedToLoad(int errorCode) {
                // Each failure creates a one-shot timer that fires after 5000 ms. The load itself
                // is handed to the UI thread, and another failure schedules another retry, so
                // retries repeat every 5 s until a load succeeds.
                Timer timer = new Timer();
                TimerTask ttask = new TimerTask() {
                    @Override
                    public void run() {
                        loadRewardedVideoAd();
                    }
                };
                timer.schedule(ttask, 5000L);
            }
        });
    }
}
