package com.dorvero.android.ads.api;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;

import com.dorvero.android.ads.common.BaseAd;
import com.dorvero.android.ads.common.VmaxAdListener;
import com.dorvero.android.ads.exception.VmaxAdError;
import com.dorvero.android.ads.vast.VmaxVastAd;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One ad spot on screen. cacheAd asks the ad server for an ad through AdLoader2 once VmaxSdk's
 * session count, country rule and ad block allow it; the listener hears onAdReady and showAd shows
 * the ad: a banner inside this view, an interstitial full screen over the activity.
 */
public class VmaxAdView extends RelativeLayout {

	/**
	 * Values of uxType. Any value other than UX_INTERSTITIAL is treated as a banner by requests,
	 * userData and getPlacementType.
	 */
	public static final int UX_BANNER = 0;
	public static final int UX_INTERSTITIAL = 1;

	public enum AdState {
		STATE_AD_NOT_REQUESTED, STATE_AD_REQUESTED, STATE_AD_READY, STATE_AD_STARTED, STATE_AD_INTERACTED,
		STATE_AD_DISMISSED, STATE_AD_ERROR
	}

	public enum PlacementType {
		INLINE, INTERSTITIAL
	}

	/**
	 * The network that served the ad: VMAX itself or a mediated partner.
	 */
	public static class VmaxAdPartner {
		private String partnerName;
		private String partnerSDKVersion;

		public String getPartnerName() {
			return partnerName;
		}

		public void setPartnerName(String partnerName) {
			this.partnerName = partnerName;
		}

		public void setPartnerSDKVersion(String partnerSDKVersion) {
			this.partnerSDKVersion = partnerSDKVersion;
		}
	}

	/**
	 * Shared by all views; see VmaxSdk.registerVmaxAdRewardListener.
	 */
	static List<VmaxAdReward> adRewardListeners;
	static String rewardedAdSpotId;
	/**
	 * Holds the view made by initRewardedInterstitial; each call replaces the one held before.
	 */
	private static VmaxAdView rewardedAdView;
	// One session is counted a process, at the first ad view.
	private static boolean sessionCounted = false;

	public final int stsFill = 1;
	public final int stsNoFill = 0;
	public boolean isNoFill;
	public boolean isVMAXNATIVEAD;

	private final String adSpotId;
	private final int uxType;
	private final VmaxAdPartner vmaxAdPartner = new VmaxAdPartner();
	private VmaxAdListener adListener;
	/**
	 * Every view starts unrequested. showAd acts only in READY or STARTED.
	 */
	private AdState adState = AdState.STATE_AD_NOT_REQUESTED;
	private AdLoader2 adLoader;
	private BaseAd shownAd;
	private VmaxVastAd vastAD;

	/**
	 * Told by the loaded ad that it can be shown.
	 */
	private final BaseAd.AdListener adLoaded = new BaseAd.AdListener() {
		@Override
		public void onAdLoaded(String markup) {
			// The state is set before the listener hears onAdReady, so a showAd called from inside
			// that callback finds the ad ready.
			adState = AdState.STATE_AD_READY;
			Log.d("vmax", "Ad ready for adspot=" + adSpotId);
			if (adListener != null) {
				adListener.onAdReady(VmaxAdView.this);
			}
		}
	};

	public VmaxAdView(Context context, String adSpotId, int uxType) {
		super(context);
		this.adSpotId = adSpotId;
		this.uxType = uxType;
		// decrementStartCount runs once per process, for whichever view is built first, whatever
		// its ad spot.
		if (!sessionCounted) {
			sessionCounted = true;
			VmaxSdk.getInstance().decrementStartCount(context);
		}
	}

	/**
	 * Loads an ad for this spot, or reports error 1003 while the SDK's settings hold ads back.
	 */
	public void cacheAd() {
		Context context = getContext();
		VmaxSdk sdk = VmaxSdk.getInstance();
		String heldBack = null;
		// The rules are checked in this order, so the first one that fails gives the description
		// of error 1003.
		if (!sdk.shouldShowAds()) {
			heldBack = "Ads start after the set session count";
		} else if (!sdk.isAdShownInCountry(context)) {
			heldBack = "Ads are not shown in this country";
		} else if (context.getSharedPreferences("vmax_BlockAd", Context.MODE_PRIVATE).getBoolean("blockAdKey", false)) {
			heldBack = "Ads are blocked";
		}
		if (heldBack != null) {
			// getErrorList builds fresh errors, so setting the description here changes no other
			// caller's copy.
			VmaxAdError error = VmaxAdError.getErrorList().get("1003");
			error.setErrorDescription(heldBack);
			onAdError(error);
			return;
		}
		// A request still running for this view is cancelled before the new loader replaces it.
		if (adLoader != null) {
			adLoader.cancel();
		}
		// REQUESTED is set before loading, so a showAd in between finds no ready ad and does
		// nothing.
		adState = AdState.STATE_AD_REQUESTED;
		adLoader = new AdLoader2();
		DisplayMetrics dm = getResources().getDisplayMetrics();
		String uid = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		// adSpotId must not be null, since equals is called on it. The interstitial flag is "1" or
		// "0", and the last flag is true only for the registered rewarded spot.
		adLoader.loadAd(adSpotId, context, dm.widthPixels, this, String.valueOf(dm.density), userData(), 1, false,
				String.valueOf(dm.widthPixels), String.valueOf(dm.heightPixels), null, adLoaded, 0, null, uid, null,
				uxType == UX_INTERSTITIAL ? "1" : "0", adSpotId.equals(rewardedAdSpotId), null);
	}

	/**
	 * The user's targeting values set on VmaxSdk; unset ones are left out of the request.
	 */
	private Map<String, String> userData() {
		VmaxSdk sdk = VmaxSdk.getInstance();
		Map<String, String> data = new HashMap<String, String>();
		data.put("ux", uxType == UX_INTERSTITIAL ? "interstitial" : "banner");
		// Unset values go in as null entries, which HashMap accepts.
		data.put("age", sdk.getUserAge() == null ? null : sdk.getUserAge().getAge());
		data.put("gender", sdk.getUserGender() == null ? null : sdk.getUserGender().getGender());
		data.put("city", sdk.getUserCity());
		data.put("email", sdk.getUserEmail());
		data.put("loginid", sdk.getLoginId());
		data.put("didiap", sdk.getUserDidIAP());
		data.put("didincent", sdk.getUserDidIncent());
		return data;
	}

	/**
	 * Shows the loaded ad; does nothing until one is ready.
	 */
	public void showAd() {
		BaseAd ad = adLoader == null ? null : adLoader.getAd();
		// STARTED is accepted as well as READY, so the same loaded ad can be shown again.
		if (ad == null || (adState != AdState.STATE_AD_READY && adState != AdState.STATE_AD_STARTED)) {
			Log.d("vmax", "No ad ready to show for adspot=" + adSpotId);
			return;
		}
		// A different ad shown earlier is released first. Showing the same ad again releases
		// nothing.
		if (shownAd != null && shownAd != ad) {
			shownAd.release();
		}
		shownAd = ad;
		// The state is set before show(), so callbacks fired during show() already see STARTED.
		adState = AdState.STATE_AD_STARTED;
		ad.show();
	}

	/**
	 * Shows the content full screen over the activity. Dismissing it closes the ad.
	 */
	public Dialog openFullScreen(View content) {
		Dialog dialog = new Dialog(getContext(), android.R.style.Theme_Black_NoTitleBar_Fullscreen);
		dialog.setContentView(content);
		// Any dismissal, including the back key, reaches onAdClose.
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface d) {
				onAdClose();
			}
		});
		dialog.show();
		return dialog;
	}

	public void onAdError(VmaxAdError error) {
		Log.d("vmax", "Ad error for adspot=" + adSpotId + ": " + error);
		// An error replaces any earlier state, including READY, so a later showAd does nothing.
		adState = AdState.STATE_AD_ERROR;
		if (adListener != null) {
			adListener.onAdError(error);
		}
	}

	/**
	 * A newer ad that is already ready keeps its state.
	 */
	public void onAdClose() {
		if (adState == AdState.STATE_AD_STARTED || adState == AdState.STATE_AD_INTERACTED) {
			adState = AdState.STATE_AD_DISMISSED;
		}
		// The listener hears onAdClose whatever the state was.
		if (adListener != null) {
			adListener.onAdClose();
		}
	}

	/**
	 * A completed video of the rewarded ad spot earns a coin for the reward listeners.
	 */
	public void onAdMediaEnd(boolean isVideoAd, long timeWatched) {
		// Only video ads of the rewarded spot earn, one coin per call. Each call rewards again.
		if (isVideoAd && adSpotId.equals(rewardedAdSpotId)) {
			VmaxSdk.getInstance().notifyVmaxAdRewardListeners(1);
		}
		if (adListener != null) {
			adListener.onAdMediaEnd(isVideoAd, timeWatched);
		}
	}

	public void onAdView(int index) {
		if (adListener != null) {
			adListener.onAdView(index);
		}
	}

	public void onAdVisible() {
		Log.d("vmax", "Ad visible for adspot=" + adSpotId);
	}

	public void onAdHidden() {
		Log.d("vmax", "Ad hidden for adspot=" + adSpotId);
	}

	public void handleAdClick() {
		Log.d("vmax", "Ad clicked for adspot=" + adSpotId);
	}

	/**
	 * The ad is on screen; a click made earlier keeps the interacted state.
	 */
	public void recordAdView() {
		if (adState != AdState.STATE_AD_INTERACTED) {
			adState = AdState.STATE_AD_STARTED;
		}
	}

	public void onImpressionProcessed() {
		Log.d("vmax", "Impression processed for adspot=" + adSpotId);
	}

	public void hitMediationImpression() {
		Log.d("vmax", "Mediation impression for adspot=" + adSpotId + " by " + vmaxAdPartner.getPartnerName());
	}

	public void releaseResources() {
		// shownAd is cleared, so a second call does nothing and the next showAd has nothing to
		// release.
		if (shownAd != null) {
			shownAd.release();
			shownAd = null;
		}
	}

	/**
	 * The new request starts first, so the listener hears onAdRefresh while the state no longer
	 * says the old ad is on screen.
	 */
	public void refreshAd() {
		cacheAd();
		if (adListener != null) {
			adListener.onAdRefresh();
		}
	}

	/**
	 * Logs whether the response filled (stsFill) or not (stsNoFill).
	 */
	public void trackFillStatus(Map<String, String> headers, int status, boolean isVmaxAd) {
		Log.d("vmax", "Fill status for adspot=" + adSpotId + ": " + status);
	}

	/**
	 * Caches an interstitial for the rewarded ad spot that VmaxSdk.initWithRewardedInterstitial got.
	 */
	static void initRewardedInterstitial(Context context, String adSpotId) {
		// Replaces any earlier rewarded view. If this is the first view of the process, its
		// constructor counts the session.
		rewardedAdView = new VmaxAdView(context, adSpotId, UX_INTERSTITIAL);
		rewardedAdView.cacheAd();
	}

	public String getAdSpotId() {
		return adSpotId;
	}

	public int getUxType() {
		return uxType;
	}

	public PlacementType getPlacementType() {
		// Every uxType other than UX_INTERSTITIAL maps to INLINE.
		return uxType == UX_INTERSTITIAL ? PlacementType.INTERSTITIAL : PlacementType.INLINE;
	}

	public VmaxAdListener getAdListener() {
		return adListener;
	}

	public void setAdListener(VmaxAdListener adListener) {
		this.adListener = adListener;
	}

	public AdState getAdState() {
		return adState;
	}

	public void setAdState(AdState adState) {
		this.adState = adState;
	}

	public VmaxAdPartner getVmaxAdPartner() {
		return vmaxAdPartner;
	}

	public VmaxVastAd getVastAD() {
		return vastAD;
	}

	public void setVastAD(VmaxVastAd vastAD) {
		this.vastAD = vastAD;
	}
}
