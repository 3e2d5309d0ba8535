package com.dorvero.android.ads.common;

import com.dorvero.android.ads.api.VmaxAdView;

import java.util.Map;

/**
 * One loaded ad of a VmaxAdView: its markup, the response headers and the callback that tells the
 * view it is ready. Each kind of ad shows itself.
 */
public abstract class BaseAd {

	/**
	 * VmaxAdView's adLoaded implements this: it marks the view ready and tells the view's
	 * listener.
	 */
	public interface AdListener {
		/**
		 * The ad is ready to show. The markup is null for mediation ads.
		 */
		void onAdLoaded(String markup);
	}

	protected String markup;
	protected Map<String, String> headers;
	protected AdListener callback;
	protected VmaxAdView adView;

	/**
	 * Leaves every field null, including adView and callback.
	 */
	protected BaseAd() {
	}

	protected BaseAd(String markup, Map<String, String> headers, AdListener callback, VmaxAdView adView) {
		this.markup = markup;
		this.headers = headers;
		this.callback = callback;
		this.adView = adView;
	}

	/**
	 * Shows the loaded ad through its view; called on the main thread by VmaxAdView.showAd.
	 */
	public abstract void show();

	/**
	 * Frees what the ad holds (web view, player); called when the view releases its resources.
	 */
	public void release() {
	}
}
