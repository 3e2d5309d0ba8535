package com.dorvero.android.ads.common;

import android.util.Log;

import com.dorvero.android.ads.api.NativeAdHandler;
import com.dorvero.android.ads.api.VmaxAdView;
import com.dorvero.android.ads.exception.VmaxAdError;
import com.dorvero.android.ads.mediation.VmaxMediationSelector;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;

/**
 * A native ad. The markup is the served native ad JSON object; showing it fills the app's tagged
 * views inside the VmaxAdView through a NativeAdHandler. A response with the X-VSERV-MEDIATION
 * header (the partner adapter's class name) is handed to the mediation selector.
 */
public class NativeAd extends BaseAd {

	public NativeAd(String markup, Map<String, String> headers, BaseAd.AdListener callback, VmaxAdView adView) {
		super(markup, headers, callback, adView);
	}

	/**
	 * Markup that is not a JSON object is reported to the view as error 1001.
	 */
	@Override
	public void show() {
		// With no view there is nothing to render into and nowhere to report an error, so show
		// does nothing.
		if (adView == null) {
			return;
		}
		NativeAdHandler handler;
		try {
			// Null markup is parsed as an empty string. That fails and is reported as 1001, like
			// any other invalid JSON.
			handler = new NativeAdHandler(new JSONObject(markup != null ? markup : ""), adView.getContext());
		} catch (JSONException e) {
			Log.d("vmax", "Native ad markup is not valid JSON: " + e.getMessage());
			VmaxAdError error = VmaxAdError.getErrorList().get("1001");
			error.setErrorDescription("Invalid native ad markup: " + e.getMessage());
			adView.onAdError(error);
			return;
		}
		// The handler reports to the app's listener directly, not through the view.
		handler.setAdListener(adView.getAdListener());
		// Only responses carrying this header get mediation info. Other responses render the JSON
		// as served.
		if (headers != null && headers.containsKey("X-VSERV-MEDIATION")) {
			handler.setMediationInfo(headers.get("X-VSERV-MEDIATION"), new VmaxMediationSelector());
		}
		// The VmaxAdView is itself the container holding the app's tagged views.
		handler.renderAdLayout(adView, adView);
	}
}
