package com.dorvero.android.ads.api;

/**
 * Told of the coins earned when a rewarded ad is completed; registered through
 * VmaxSdk.registerVmaxAdRewardListener.
 */
public interface VmaxAdReward {

	/**
	 * VmaxAdView asks VmaxSdk to notify with 1 coin per completed rewarded video.
	 */
	void onAdReward(long coins);
}
