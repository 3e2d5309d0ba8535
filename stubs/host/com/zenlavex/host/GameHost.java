/**
 * Stand-in for the game's native (C++) side, which implements the wrappers' native methods. Each
 * nested class is a Robolectric shadow (give it in @Config(shadows = ...)) that records the call in
 * {@link #calls}; IAP.getSKUList registers the game's {@link #skus}.
 */
package com.zenlavex.host;

import com.zenlavex.library.AdMobInterstitialAdsWrapper;
import com.zenlavex.library.AdMobRewardedVideoWrapper;
import com.zenlavex.library.ChartboostWrapper;
import com.zenlavex.library.IAP;
import com.zenlavex.library.UnityAdsWrapper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class GameHost {

	public static final List<String> calls = Collections.synchronizedList(new ArrayList<String>());
	public static final List<String> skus = new ArrayList<String>();

	static void record(String call) {
		calls.add(call);
		System.out.println("  host <- " + call);
	}

	@Implements(IAP.class)
	public static class IAPHost {
		@Implementation
		protected static void getSKUList() {
			record("IAP.getSKUList()");
			for (String sku : skus) {
				IAP.registerSKU(0, sku);
			}
		}

		@Implementation
		protected static void setOwnedSKU(String sku) {
			record("IAP.setOwnedSKU(" + sku + ")");
		}

		@Implementation
		protected static void onSubscriptionEnd(String sku) {
			record("IAP.onSubscriptionEnd(" + sku + ")");
		}

		@Implementation
		protected static void onPurchaseSuccess(String sku) {
			record("IAP.onPurchaseSuccess(" + sku + ")");
		}

		@Implementation
		protected static void onConsumeSuccess(String sku) {
			record("IAP.onConsumeSuccess(" + sku + ")");
		}

		@Implementation
		protected static void onConsumeFailed(String sku) {
			record("IAP.onConsumeFailed(" + sku + ")");
		}
	}

	@Implements(AdMobInterstitialAdsWrapper.class)
	public static class AdMobInterstitialHost {
		@Implementation
		protected static void onInterstitialShown() {
			record("AdMobInterstitialAdsWrapper.onInterstitialShown()");
		}

		@Implementation
		protected static void onInterstitialDismissed() {
			record("AdMobInterstitialAdsWrapper.onInterstitialDismissed()");
		}
	}

	@Implements(AdMobRewardedVideoWrapper.class)
	public static class AdMobRewardedHost {
		@Implementation
		protected static void onVideoSuccess() {
			record("AdMobRewardedVideoWrapper.onVideoSuccess()");
		}

		@Implementation
		protected static void onVideoCanceled() {
			record("AdMobRewardedVideoWrapper.onVideoCanceled()");
		}
	}

	@Implements(ChartboostWrapper.class)
	public static class ChartboostHost {
		@Implementation
		protected static void onInterstitialShown() {
			record("ChartboostWrapper.onInterstitialShown()");
		}

		@Implementation
		protected static void onInterstitialDismissed() {
			record("ChartboostWrapper.onInterstitialDismissed()");
		}
	}

	@Implements(UnityAdsWrapper.class)
	public static class UnityAdsHost {
		@Implementation
		protected static void onVideoSuccess() {
			record("UnityAdsWrapper.onVideoSuccess()");
		}

		@Implementation
		protected static void onVideoCanceled() {
			record("UnityAdsWrapper.onVideoCanceled()");
		}
	}
}
