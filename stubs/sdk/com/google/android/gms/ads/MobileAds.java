/** Stand-in for the Google Mobile Ads SDK (not available here): hands out rewarded video ads. */
package com.google.android.gms.ads;

import android.content.Context;

import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;

public final class MobileAds {

    private MobileAds() {
    }

    /** A new, unloaded rewarded video ad on each call. */
    public static RewardedVideoAd getRewardedVideoAdInstance(Context context) {
        return new StandInRewardedVideoAd();
    }

    /**
     * Loads when the ad unit id is well formed. Showing posts opened, started, rewarded and closed.
     * The listener is read when each posted callback runs.
     */
    private static final class StandInRewardedVideoAd implements RewardedVideoAd {
        private RewardedVideoAdListener listener;
        private boolean loaded;

        @Override
        public void loadAd(String adUnitId, AdRequest request) {
            final boolean ok = request != null && AdUnits.isWellFormed(adUnitId);
            AdUnits.post(new Runnable() {
                @Override
                public void run() {
                    if (ok) {
                        loaded = true;
                    }
                    RewardedVideoAdListener l = listener;
                    if (l == null) {
                        return;
                    }
                    if (ok) {
                        l.onRewardedVideoAdLoaded();
                    } else {
                        l.onRewardedVideoAdFailedToLoad(AdRequest.ERROR_CODE_INVALID_REQUEST);
                    }
                }
            });
        }

        @Override
        public boolean isLoaded() {
            return loaded;
        }

        @Override
        public void show() {
            if (!loaded) {
                return;
            }
            loaded = false;
            AdUnits.post(new Runnable() {
                @Override
                public void run() {
                    if (listener != null) {
                        listener.onRewardedVideoAdOpened();
                    }
                }
            });
            AdUnits.post(new Runnable() {
                @Override
                public void run() {
                    if (listener != null) {
                        listener.onRewardedVideoStarted();
                    }
                }
            });
            // The reward is always given here, while the SDK rewards only a video watched through.
            AdUnits.post(new Runnable() {
                @Override
                public void run() {
                    if (listener != null) {
                        listener.onRewarded(new RewardItem() {
                        });
                    }
                }
            });
            AdUnits.post(new Runnable() {
                @Override
                public void run() {
                    if (listener != null) {
                        listener.onRewardedVideoAdClosed();
                    }
                }
            });
        }

        @Override
        public void setRewardedVideoAdListener(RewardedVideoAdListener l) {
            listener = l;
        }

        /** Nothing plays in the background here, so pause and resume have nothing to do. */
        @Override
        public void pause(Context context) {
        }

        @Override
        public void resume(Context context) {
        }

        /** Drops the loaded ad and the listener, so later callbacks reach nobody. */
        @Override
        public void destroy(Context context) {
            loaded = false;
            listener = null;
        }
    }
}
