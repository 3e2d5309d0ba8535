/*
 * Requests an ad for one ad spot through an EventTracker and sorts the reply by its response
 * headers. It builds a mediation or native NativeAd, an HtmlAd, or a VastAd, or it reports no
 * fill. loadAd stores the view, the context and the spot id, and the response listener reads them
 * later. loadRecommendedAd reuses the requester that loadAd created. The result is left in public
 * fields for callers: the built ad, the mediation and native flags, and, for mediation, the raw
 * body, headers and listener. Some headers are also saved, one to a file and one to shared
 * preferences.
 */
package com.dorvero.android.ads.api;

import android.Manifest.permission;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.util.Log;

import com.dorvero.android.ads.common.BaseAd;
import com.dorvero.android.ads.common.NativeAd;
import com.dorvero.android.ads.common.cache.vast.VmaxVastManager;
import com.dorvero.android.ads.exception.VmaxAdError;
import com.dorvero.android.ads.network.EventTracker;
import com.dorvero.android.ads.network.listener.ErrorListener;
import com.dorvero.android.ads.network.listener.ResponseListener;
import com.dorvero.android.ads.util.FileUtils;
import com.dorvero.android.ads.util.Utility;
import com.dorvero.android.ads.vast.VmaxVastAd;

import java.util.HashMap;
import java.util.Map;

public class AdLoader2 {
	/**
	 * Created anew by each loadAd call; stays null until then, so cancel and loadRecommendedAd do
	 * nothing before the first load.
	 */
	private EventTracker adRequester;
	public BaseAd ad;
	/**
	 * These three are filled only by the two mediation branches, so the raw reply and listener
	 * stay reachable after onResponse returns.
	 */
	public String responseBody = null;
	public BaseAd.AdListener responseCallback = null;
	public Map<String, String> responseHeaders = null;
	public String adSpotId;

	private Context context;
	private VmaxAdView adView;
	/**
	 * Set by each fill branch to record the kind of ad built; the no-fill and error paths leave
	 * them as they were.
	 */
	public boolean mediationAd;
	public boolean nativeAd;

	/**
	 * Create response returns the specific ad Object (Native, HTML, Vast or mraid).
	 */
	private ResponseListener<String> createResponseListener(final BaseAd.AdListener callback, final VmaxAdView adview) {
		return new ResponseListener<String>() {
			@Override
			public void onResponse(final String response,  final Map<String, String> headers) {

				// A null body or null header map is dropped silently, with no callback and no
				// error reported.
				if (response == null || headers== null ) {
					return;
				}
				//save some of the headers in sharedpreferences

				try {

					// Only an exactly empty body counts as no fill here; a body of spaces still
					// goes through the markup branches below.
					if(response.isEmpty()){
						adView.isNoFill = true;
					}
					else{
						adView.isNoFill = false;
					}

					Log.d("vmax", "Response headers for adspot=" + adSpotId + " = ");
					if(headers!=null){
						Utility.longInfo(headers.toString() );
					}
					Log.d("vmax", "Response for adspot=" + adSpotId + " ");
					if(response!=null){
						Utility.longInfo(response);
					}
					// The permission is checked on the context saved by loadAd, but the file is
					// written with the ad view's context.
					if (context.checkCallingOrSelfPermission(permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
						storeUniversalHeader(adview.getContext(), headers);
					}
					saveStoreHeader(adview.getContext(), headers);

					// Branch order matters: the mediation header wins over any markup. For
					// example, mediation with markup "native" takes this branch, and mediation
					// with markup "vast" takes the next one. Neither mediation branch checks the
					// body or tracks fill, and both pass null to onAdLoaded.
					if (headers.containsKey("X-VSERV-MEDIATION") && isNativeMarkup(headers)) {
						Log.d("vmax_" + adSpotId, "Vmax Mediation Native AD.");
						mediationAd = true;
						nativeAd = true;
						responseBody = response.trim();
						responseHeaders = headers;
						responseCallback = callback;
						ad = new NativeAd(response.trim(), headers, callback, adview);
						callback.onAdLoaded(null);
					} else if (headers.containsKey("X-VSERV-MEDIATION")) {
						Log.d("vmax_" + adSpotId, "Vmax Mediation AD");
						mediationAd = true;
						nativeAd = false;
						responseBody = response.trim();
						responseHeaders = headers;
						responseCallback = callback;
						ad = new NativeAd(response.trim(), headers, callback, adview);
						callback.onAdLoaded(null);
					} else if (isNativeMarkup(headers) && !headers.containsKey("X-VSERV-MEDIATION") && (!TextUtils.isEmpty(response))) {
						Log.i("vmax", "Vmax Native Ad");
						if (adview != null && adview.getVmaxAdPartner() != null) {
							adview.getVmaxAdPartner().setPartnerName("VMAX");
							adview.getVmaxAdPartner().setPartnerSDKVersion(VmaxSdk.getSDKVersion());
						}
						// Catches a body made only of whitespace, which passed the isEmpty test
						// above; such a body is reported as error 1001.
						if (response.trim() != null && !response.trim().equals("")) {
							nativeAd = true;
							mediationAd = false;

							if(adView!=null){
								Log.i("vmax", "Vmax Native Ad sending fill status");
								//trackstatus like fill, nofill......etc
								adView.trackFillStatus(headers, adView.stsFill, true);
							}

							ad = new NativeAd(response.trim(), headers, callback, adview);
							callback.onAdLoaded(response.trim());
						}
						else{
							//tell user no ad in inventory
							VmaxAdError error = VmaxAdError.getErrorList().get("1001");	//no ad in inventory
							error.setErrorDescription("No Ad in Inventory");
							adView.onAdError(error);
						}
					} else if (isHtmlMarkup(headers) && !headers.containsKey("X-VSERV-MEDIATION") && (!TextUtils.isEmpty(response))) {
						Log.i("vmax", "Vmax Mraid or HTML Ad");
						if (adview != null && adview.getVmaxAdPartner() != null) {
							adview.getVmaxAdPartner().setPartnerName("VMAX");
							adview.getVmaxAdPartner().setPartnerSDKVersion(VmaxSdk.getSDKVersion());
						}
						mediationAd = false;
						nativeAd = false;

						if(adView!=null){
							//trackstatus like fill, nofill......etc
							adView.trackFillStatus(headers, adView.stsFill, true);
						}
						ad = new HtmlAd(response.trim(), headers, callback, adview);
						((HtmlAd)ad).load(true);

					}
					else if (!headers.containsKey("X-VSERV-MEDIATION")
							&& isVastMarkup(headers) && (!TextUtils.isEmpty(response))) {
						Log.i("vmax", "Vmax Vast Ad");
						if (adview != null && adview.getVmaxAdPartner() != null) {
							adview.getVmaxAdPartner().setPartnerName("VMAX");
							adview.getVmaxAdPartner().setPartnerSDKVersion(VmaxSdk.getSDKVersion());
						}
						mediationAd = false;
						nativeAd = false;
						// Only a header value of exactly "1" puts a VmaxVastAd holding the raw
						// markup on the view. A missing header or any other value sets it to null,
						// so a VAST ad from an earlier reply is not kept.
						if (headers.containsKey("X-VSERV-ALLOW-EXTRACTION")) {
							if (headers.get("X-VSERV-ALLOW-EXTRACTION").equals("1")) {
								VmaxVastAd vastAd = new VmaxVastAd();
								vastAd.setVastMarkup(response);
								adview.setVastAD(vastAd);
							} else {
								adview.setVastAD(null);
							}
						} else {
							adview.setVastAD(null);
						}
						if(adView!=null){
							//trackstatus like fill, nofill......etc
							adView.trackFillStatus(headers, adView.stsFill, true);
						}

						// keep the vast ad per ad spot in the shared vast manager
						VmaxVastManager manager = VmaxVastManager.getInstance();
						HashMap<String, VastAd> cacheMap;
						if (manager.getVastAdMap() == null) {
							cacheMap = new HashMap<String, VastAd>();
						} else {
							cacheMap = manager.getVastAdMap();
						}
						ad = new VastAd();
						cacheMap.put(adSpotId, (VastAd) ad);
						manager.setVastAdMap(cacheMap);
						((VastAd) ad).load(response, headers, callback, adview);

					} else if (!TextUtils.isEmpty(response)) {
						//This is html banner ad/text ad
						Log.i("vmax", "Vmax HTML Ad");
						if (adview != null && adview.getVmaxAdPartner() != null) {
							adview.getVmaxAdPartner().setPartnerName("VMAX");
							adview.getVmaxAdPartner().setPartnerSDKVersion(VmaxSdk.getSDKVersion());
						}
						mediationAd = false;
						nativeAd = false;
						if(adView!=null){
							//trackstatus like fill, nofill......etc
							adView.trackFillStatus(headers, adView.stsFill, true);
						}
						ad = new HtmlAd(response.trim(), headers, callback, adview);
						((HtmlAd)ad).load(true);

					} else  { // No fill
						Log.d("vmax_" + adSpotId, "No Fill case");

						if(adView!=null){
							//trackstatus like fill, nofill......etc
							adView.trackFillStatus(headers, adView.stsNoFill, true);
							//tell user no ad in inventory
							VmaxAdError error = VmaxAdError.getErrorList().get("1001");	//no ad in inventory
							error.setErrorDescription("No Ad in Inventory");
							adView.onAdError(error);
						}
					}
				} catch (final Exception ex) {
					//tell user no ad in inventory

					if(adView!=null){
						VmaxAdError error = VmaxAdError.getErrorList().get("1001");	//no ad in inventory
						error.setErrorDescription("No Ad in Inventory");
						adView.onAdError(error);
					}

				}

			}

		};
	}
	/**
	 *Stores the X-VSERV-UNIVERSAL header value in a file.
	 */
	private void storeUniversalHeader(final Context context, final Map<String, String> headers) {
		// run() is called directly, so the file is written at once on the calling thread. An empty
		// header value is stored as "blank_header".
		if (headers.containsKey("X-VSERV-UNIVERSAL")) {
			new Runnable() {

				@Override
				public void run() {
					FileUtils.storeFile(context, TextUtils.isEmpty(headers.get("X-VSERV-UNIVERSAL")) ? "blank_header" : headers.get("X-VSERV-UNIVERSAL"));
				}
			}.run();
		}
	}

	/**
	 *Used for recommended native ads.
	 */
	private ResponseListener<String> createRecommendListener(final BaseAd.AdListener callback, final VmaxAdView adview) {
		return new ResponseListener<String>() {

			@Override
			public void onResponse(final String response, final Map<String, String> headers) {
				// A null or blank body is reported as error 1001 and nothing is built.
				if (response == null || response.trim().equals("")) {
					VmaxAdError error = VmaxAdError.getErrorList().get("1001");	//no ad in inventory
					error.setErrorDescription("No Ad in Inventory");
					adView.onAdError(error);
					return;
				}
				Log.d("vmax", "Recommend AD Response headers = " + headers.toString());
				Log.d("vmax", "Recommend AD Response  = " + response);
				Log.i("vmax", "Acme Recommended Native Ad");
				// A recommended reply is always treated as native; its headers are not checked for
				// markup.
				nativeAd = true;
				mediationAd = false;
				ad = new NativeAd(response.trim(), headers, callback, adview);
				callback.onAdLoaded(response.trim());
			}
		};
	}
	/**
	 *Saves the X-VSERV-STORE header as a key value pair in a shared preference.
	 */
	private void saveStoreHeader(final Context context, final Map<String, String> headers) {
		if (headers.containsKey("X-VSERV-STORE")) {
			// commit() writes synchronously. An empty value is saved as "blank_header", matching
			// storeUniversalHeader.
			SharedPreferences.Editor editor = context.getSharedPreferences("vser_app_preference", Context.MODE_PRIVATE).edit();
			editor.putString("X-VSERV-STORE", TextUtils.isEmpty(headers.get("X-VSERV-STORE")) ? "blank_header" : headers.get("X-VSERV-STORE"));
			editor.commit();
		}

	}
	/**
	 * Transport failures use error 1002 with the message as its description; a null message gives
	 * the text "null".
	 */
	private ErrorListener createErrorListener() {
		return new ErrorListener() {

			@Override
			public void onErrorResponse(final Object errorMsg) {
				Log.i("vmax", "adrequester onErrorResponse:" + errorMsg);

				if(errorMsg!=null){
					Log.d("vmax", "HTTP onErrorResponse = " + errorMsg);
				}
				VmaxAdError error = VmaxAdError.getErrorList().get("1002");
				error.setErrorDescription(String.valueOf(errorMsg));
				adView.onAdError(error);
			}
		};
	}

	/**
	 * Exceptions from cancelling are swallowed, so calling this at any time is a no-op on failure.
	 */
	public void cancel() {
		try {
			if (adRequester != null) {
				adRequester.cancel();
			}

		} catch (final Exception e) {

		}
	}


	/**
	 *Loads the ad.
	 */
	public void loadAd(final String sid,
					   final Context context,
					   final int adwidth,
					   final VmaxAdView view,
					   final String density,
					   final Map<String, String> data,
					   final int count,
					   final boolean testMode,
					   final String width, final String height, final String locationKey, final BaseAd.AdListener callback, final int refresh_ad, final String md5Mac, final String uid, final Map<String, String> wapInfo, final String vast,
					   final boolean isIncentivised, final String demoVersion) {
		// These fields must be set before the request starts, because the response listener reads
		// adView, context and adSpotId. Each call replaces the previous requester and state.
		adView = view;
		adRequester = new EventTracker();
		this.context = context;
		adSpotId = sid;
		adRequester.setUid(uid);
		adRequester.requestAd(context, adwidth, createResponseListener(callback, view), createErrorListener(), sid, density, data, count, testMode, width, height, locationKey, refresh_ad, md5Mac, wapInfo, vast, isIncentivised, demoVersion);

	}

	public void setAd(BaseAd ad) {
		this.ad = ad;
	}

	public BaseAd getAd() {
		return ad;
	}

	/**
	 * Does nothing unless loadAd has run and created the requester.
	 */
	public void loadRecommendedAd(final String url, final BaseAd.AdListener callback, final VmaxAdView view) {
		if (adRequester != null) {
			adRequester.requestRecommendedAd(url, createRecommendListener(callback, view), createErrorListener());
		}

	}

	/**
	 *Checks whether native markup or not.
	 */
	private boolean isNativeMarkup(final Map<String, String> sidsResponseMap) {
		// Header values are compared exactly and case-sensitively; a missing or empty markup
		// header matches none of the three checks.
		return sidsResponseMap.containsKey("X-VSERV-MARKUP") && !TextUtils.isEmpty(sidsResponseMap.get("X-VSERV-MARKUP")) && sidsResponseMap.get("X-VSERV-MARKUP").equals("native");
	}

	/**
	 *Checks whether html markup or not.
	 */
	public boolean isHtmlMarkup(final Map<String, String> sidsResponseMap) {
		return sidsResponseMap.containsKey("X-VSERV-MARKUP") && !TextUtils.isEmpty(sidsResponseMap.get("X-VSERV-MARKUP"))
				&& (sidsResponseMap.get("X-VSERV-MARKUP").equals("html") || sidsResponseMap.get("X-VSERV-MARKUP").equals("xhtml"));
	}
	/**
	 *Checks whether vast markup or not.
	 */
	public boolean isVastMarkup(final Map<String, String> sidsResponseMap) {
		return sidsResponseMap.containsKey("X-VSERV-MARKUP") && !TextUtils.isEmpty(sidsResponseMap.get("X-VSERV-MARKUP")) && sidsResponseMap.get("X-VSERV-MARKUP").equals("vast");
	}

}
