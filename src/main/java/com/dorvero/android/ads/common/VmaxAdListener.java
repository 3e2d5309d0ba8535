package com.dorvero.android.ads.common;

import com.dorvero.android.ads.api.VmaxAdView;
import com.dorvero.android.ads.exception.VmaxAdError;

/**
 * Callbacks of one VmaxAdView, all on the main thread.
 */
public abstract class VmaxAdListener {

	public abstract void onAdReady(VmaxAdView vmaxAd);

	public abstract void onAdError(VmaxAdError error);

	public abstract void onAdClose();

	public abstract void onAdMediaEnd(boolean isVideoAd, long timeWatched);

	/**
	 * These callbacks are optional with empty defaults. The four abstract ones must be
	 * implemented.
	 */
	public void onAdClick() {
	}

	/**
	 * Heard after refreshAd has already started the new request.
	 */
	public void onAdRefresh() {
	}

	/**
	 * 1 when the ad went out of view, 2 when at least half of it came into view.
	 */
	public void onAdView(int index) {
	}
}
