/*
 * Drives VmaxAdView and AdLoader2 against a local AdServer whose responses are set per spot with
 * serve, and records every listener callback as a string in heard so tests can assert the order of
 * ready, error and close events. setUp starts the server, points EventTracker.SERVER_URL at it,
 * builds an activity and clears three static fields by reflection, so each test starts with no
 * counted session, no VmaxSdk singleton and no reward listeners. The cache and load helpers block
 * by idling the main looper until one more callback arrives. load skips the view's own request
 * path and calls AdLoader2.loadAd directly, passing the view and a callback that copies the
 * view's.
 */
package com.dorvero.android.ads.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.telephony.TelephonyManager;

import com.dorvero.android.ads.common.BaseAd;
import com.dorvero.android.ads.common.NativeAd;
import com.dorvero.android.ads.common.VmaxAdListener;
import com.dorvero.android.ads.common.cache.vast.VmaxVastManager;
import com.dorvero.android.ads.exception.VmaxAdError;
import com.dorvero.android.ads.network.EventTracker;
import com.dorvero.android.ads.util.CountryAttributes;
import com.dorvero.android.ads.util.CountryNames;
import com.zenlavex.host.AdServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.function.BooleanSupplier;

/**
 * Ad loading (AdLoader2 through VmaxAdView), the SDK's settings and HTML/MRAID ads, against the ad
 * server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class VmaxAdViewTest {

	private AdServer server;
	private Activity activity;
	/**
	 * Holds each callback as "ready", "close" or "error <code>"; tests compare it as a whole list,
	 * so both the order and the count of callbacks matter.
	 */
	private final List<String> heard = new ArrayList<String>();

	/**
	 * onAdMediaEnd records nothing, so the end of media never appears in heard.
	 */
	private final VmaxAdListener listener = new VmaxAdListener() {
		@Override
		public void onAdReady(VmaxAdView vmaxAd) {
			heard.add("ready");
		}

		@Override
		public void onAdError(VmaxAdError error) {
			heard.add("error " + error.getErrorCode());
		}

		@Override
		public void onAdClose() {
			heard.add("close");
		}

		@Override
		public void onAdMediaEnd(boolean isVideoAd, long timeWatched) {
		}
	};

	@Before
	public void setUp() throws Exception {
		server = AdServer.start();
		// Each request then reaches the server under the /ad path, which is why recorded requests
		// are checked against the "/ad?adspot=" prefix.
		EventTracker.SERVER_URL = server.url() + "ad";
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		// each test is a new process: no session counted yet and fresh SDK settings
		setStatic(VmaxAdView.class, "sessionCounted", false);
		setStatic(VmaxSdk.class, "instance", null);
		// Reward listeners are static too, so one registered in the reward test must not carry
		// over into the next test.
		setStatic(VmaxAdView.class, "adRewardListeners", null);
	}

	@After
	public void tearDown() {
		server.close();
	}

	/**
	 * Sets every targeting field before caching. It then checks the request query, the two side
	 * effects of the response headers, and the HTML that the web view receives after showAd.
	 */
	@Test
	public void cachedBannerCarriesTargetingAndShowsItsHtmlWithMraidProperties() throws Exception {
		VmaxSdk sdk = VmaxSdk.getInstance();
		sdk.setUserAge(VmaxSdk.UserAge.AGE_18to24);
		sdk.setUserGender(VmaxSdk.Gender.GENDER_MALE);
		sdk.setUserCity("Goa");
		// This is not a valid address, so the request must carry no email parameter at all, as
		// checked below.
		sdk.setUserEmail("not an email");
		sdk.setLoginId("p1");
		sdk.setUserDidIAP(false);
		Map<String, String> headers = headers("html");
		headers.put("X-VSERV-STORE", "s1");
		// An empty X-VSERV-UNIVERSAL value is written to the vmax_universal file as the text
		// "blank_header", asserted below.
		headers.put("X-VSERV-UNIVERSAL", "");
		server.serve("spot", "<b>ad</b>", headers);
		// Granted before caching; the vmax_universal file checked below lives in the external
		// files directory.
		shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);

		VmaxAdView view = cache("spot", VmaxAdView.UX_BANNER);

		assertEquals(Arrays.asList("ready"), heard);
		String request = server.requests().get(0);
		// The spot comes first in the query and every other parameter follows an '&'. The loop
		// looks for "&param" so that it cannot match inside the value of another parameter.
		assertTrue(request, request.startsWith("/ad?adspot=spot&"));
		for (String param : new String[] {"age=AG1", "gender=M", "city=Goa", "loginid=p1", "didiap=false", "ux=banner"}) {
			assertTrue(param, request.contains("&" + param));
		}
		assertFalse("invalid email is not sent", request.contains("email"));
		// The X-VSERV-STORE header value is kept in the shared preferences named
		// vser_app_preference.
		assertEquals("s1", activity.getSharedPreferences("vser_app_preference", Context.MODE_PRIVATE).getString("X-VSERV-STORE", null));
		File universal = new File(activity.getExternalFilesDir(null), "vmax_universal");
		assertEquals("blank_header", new String(Files.readAllBytes(universal.toPath()), "UTF-8"));

		view.showAd();
		// showAd puts the AdWebView as the view's first child, and the markup is loaded into it
		// with loadDataWithBaseURL.
		AdWebView web = (AdWebView) view.getChildAt(0);
		assertEquals(VmaxAdView.AdState.STATE_AD_STARTED, view.getAdState());
		// The body is prefixed with a script that sets window.mraidProperties: inline placement,
		// the 320x50 size given to the loader as sizeChange, and a screenSize of 320x470. The
		// state inside the script is still 'state_ad_requested', even though getAdState already
		// reports STATE_AD_STARTED.
		assertEquals("<script>window.mraidProperties = {state: 'state_ad_requested', viewable: false, "
				+ "placementType: 'inline', screenSize: { width: 320, height: 470 }, sizeChange: { width: 320, height: 50 }, "
				+ "orientationProperties: { allowOrientationChange: true, forceOrientation: 'none' }};</script><b>ad</b>",
				shadowOf(web).getLastLoadDataWithBaseURL().data);
	}

	/**
	 * One interstitial view is reused while the body served for spot changes. The X-VSERV-MARKUP
	 * and X-VSERV-MEDIATION headers decide the ad class and the nativeAd and mediationAd flags on
	 * the loader.
	 */
	@Test
	public void responseHeadersPickTheKindOfAd() {
		VmaxAdView view = new VmaxAdView(activity, "spot", VmaxAdView.UX_INTERSTITIAL);
		view.setAdListener(listener);

		AdLoader2 loader = load("native", "{\"title\":\"t\"}", view);
		assertTrue(loader.ad instanceof NativeAd && loader.nativeAd && !loader.mediationAd);

		Map<String, String> mediation = new HashMap<String, String>();
		mediation.put("X-VSERV-MEDIATION", "GooglePlayServicesNative");
		// A mediation header on its own gives a NativeAd flagged mediationAd but not nativeAd;
		// adding markup "native" sets both flags.
		loader = load(mediation, "{}", view);
		assertTrue(loader.ad instanceof NativeAd && loader.mediationAd && !loader.nativeAd);
		mediation.put("X-VSERV-MARKUP", "native");
		loader = load(mediation, "{}", view);
		assertTrue(loader.mediationAd && loader.nativeAd);

		assertTrue(load("xhtml", "<p/>", view).ad instanceof HtmlAd);
		// With no X-VSERV-MARKUP header at all, the body is taken as HTML, the same as with
		// "xhtml".
		assertTrue("no markup header: plain HTML", load(new HashMap<String, String>(), "<p/>", view).ad instanceof HtmlAd);
		// Five ready callbacks, one for each successful load above.
		assertEquals(Arrays.asList("ready", "ready", "ready", "ready", "ready"), heard);

		Map<String, String> vast = headers("vast");
		vast.put("X-VSERV-ALLOW-EXTRACTION", "1");
		loader = load(vast, "<VAST version=\"2.0\"></VAST>", view);
		assertTrue(loader.ad instanceof VastAd);
		assertEquals(loader.ad, VmaxVastManager.getInstance().getVastAdMap().get("spot"));
		assertEquals("<VAST version=\"2.0\"></VAST>", view.getVastAD().getVastMarkup());
		// With "1", the empty VAST loads as a VastAd that is registered in VmaxVastManager under
		// the spot. With "yes", the view ends with no VAST ad and error 1001 is heard.
		vast.put("X-VSERV-ALLOW-EXTRACTION", "yes");
		load(vast, "<VAST version=\"2.0\"></VAST>", view);
		assertNull(view.getVastAD());
		assertEquals("a VAST without ads is an error", "error 1001", heard.get(heard.size() - 1));

		heard.clear();
		// A whitespace-only native body and an empty HTML body are both no-fill: each sets
		// isNoFill and ends in error 1001.
		load("native", "   ", view);
		load("html", "", view);
		assertTrue(view.isNoFill);
		assertEquals(Arrays.asList("error 1001", "error 1001"), heard);
	}

	@Test
	public void transportErrorsRecommendedAdsAndCancel() {
		VmaxAdView view = new VmaxAdView(activity, "spot", VmaxAdView.UX_BANNER);
		view.setAdListener(listener);
		// Served with markup "html", yet the recommended load below leaves a NativeAd on the
		// loader.
		server.serve("rec", "{\"title\":\"r\"}", headers("html"));
		// This first load gives the loader an ad; its ready callback is then cleared, so heard
		// shows only the recommended loads.
		AdLoader2 loader = load("html", "<p/>", view);
		heard.clear();

		loader.loadRecommendedAd(server.url() + "ad?adspot=rec", callback(view), view);
		waitFor(1);
		// Nothing is served for spot "none", so this recommended load ends in error 1001.
		loader.loadRecommendedAd(server.url() + "ad?adspot=none", callback(view), view);
		waitFor(2);
		assertTrue(loader.ad instanceof NativeAd);
		assertEquals(Arrays.asList("ready", "error 1001"), heard);

		// The request is cancelled before the looper runs, so its response must never reach the
		// listener.
		loader.loadAd("spot", activity, 320, view, "1", null, 1, false, "320", "50", null, callback(view), 0, null, "u",
				null, "0", false, null);
		loader.cancel();
		ShadowLooper.idleMainLooper();
		// With the server closed, the next cache cannot connect and ends in error 1002. heard
		// therefore gains exactly one entry, with nothing from the cancelled load.
		server.close();
		cache("spot", VmaxAdView.UX_BANNER);
		assertEquals("the cancelled request is not heard", Arrays.asList("ready", "error 1001", "error 1002"), heard);
	}

	/**
	 * A show-ads session count of 2 makes the first two sessions fail with error 1003 without
	 * sending any request. Only the third session's cache reaches the server, so exactly one
	 * request is recorded. newProcess starts each new session, and the count setting outlives the
	 * cleared singleton.
	 */
	@Test
	public void sessionCountHoldsAdsBackForThatManySessions() throws Exception {
		server.serve("spot", "<p/>", headers("html"));
		VmaxSdk.getInstance().setShowAdsSessionCount(2, activity);
		cache("spot", VmaxAdView.UX_BANNER);
		newProcess();
		cache("spot", VmaxAdView.UX_BANNER);
		newProcess();
		cache("spot", VmaxAdView.UX_BANNER);
		assertEquals(Arrays.asList("error 1003", "error 1003", "ready"), heard);
		assertEquals(1, server.requests().size());
	}

	@Test
	public void countryRuleAndAdBlockStopAds() {
		server.serve("spot", "<p/>", headers("html"));
		VmaxSdk sdk = VmaxSdk.getInstance();
		Vector<CountryNames> india = new Vector<CountryNames>(Arrays.asList(CountryNames.INDIA));
		// Operator 40445 with an EXCLUDE rule for INDIA gives 1003; the same operator with INCLUDE
		// gives ready.
		operator("40445");
		sdk.setBlockCountries(activity, india, CountryAttributes.EXCLUDE, true);
		cache("spot", VmaxAdView.UX_BANNER);
		sdk.setBlockCountries(activity, india, CountryAttributes.INCLUDE, false);
		cache("spot", VmaxAdView.UX_BANNER);
		// Operator 310260 with the INCLUDE rule gives 1003.
		operator("310260");
		sdk.setBlockCountries(activity, india, CountryAttributes.INCLUDE, false);
		cache("spot", VmaxAdView.UX_BANNER);
		// An empty operator string with the INCLUDE rule still lets the ad through.
		operator("");
		sdk.setBlockCountries(activity, india, CountryAttributes.INCLUDE, false);
		cache("spot", VmaxAdView.UX_BANNER);
		// setBlockAd(true) stops the ad whatever the country rule says, ending in 1003.
		sdk.setBlockAd(true, activity);
		cache("spot", VmaxAdView.UX_BANNER);
		assertEquals(Arrays.asList("error 1003", "ready", "error 1003", "ready", "error 1003"), heard);
	}

	@Test
	public void rewardListenersAreRegisteredOnceAndNotifiedForTheRewardedSpot() {
		final List<Long> coins = new ArrayList<Long>();
		VmaxAdReward reward = new VmaxAdReward() {
			@Override
			public void onAdReward(long earned) {
				coins.add(earned);
			}
		};
		VmaxSdk sdk = VmaxSdk.getInstance();
		// Registering null returns false, and registering the same listener again returns false,
		// so each listener is held once.
		assertFalse(sdk.registerVmaxAdRewardListener(null));
		assertTrue(sdk.registerVmaxAdRewardListener(reward));
		assertFalse(sdk.registerVmaxAdRewardListener(reward));

		sdk.initWithRewardedInterstitial(activity, "rewarded");
		sdk.initWithRewardedInterstitial(activity, "other");
		// Waits for the first request. The second init, for "other", adds none: the count of one
		// is asserted below.
		waitUntil(() -> server.requests().size() > 0);
		new VmaxAdView(activity, "other", VmaxAdView.UX_INTERSTITIAL).onAdMediaEnd(true, 1000);
		// Only media end on the "rewarded" spot pays the listener, with the value 1. "other" pays
		// nothing, and after unregistering the rewarded spot pays nothing either.
		new VmaxAdView(activity, "rewarded", VmaxAdView.UX_INTERSTITIAL).onAdMediaEnd(true, 1000);
		assertTrue(sdk.unregisterVmaxAdRewardListener(reward));
		new VmaxAdView(activity, "rewarded", VmaxAdView.UX_INTERSTITIAL).onAdMediaEnd(true, 1000);

		assertEquals(Arrays.asList(1L), coins);
		assertEquals(1, server.requests().size());
		assertTrue(server.requests().get(0).startsWith("/ad?adspot=rewarded&"));
	}

	/**
	 * Creates and caches a view, then waits for one more callback than before, whether ready or
	 * error. The view is returned in either case.
	 */
	private VmaxAdView cache(String spot, int ux) {
		VmaxAdView view = new VmaxAdView(activity, spot, ux);
		view.setAdListener(listener);
		int before = heard.size();
		view.cacheAd();
		waitFor(before + 1);
		return view;
	}

	private AdLoader2 load(String markup, String body, VmaxAdView view) {
		return load(headers(markup), body, view);
	}

	/**
	 * Serves the body under spot, then drives a fresh AdLoader2 directly with the view and the
	 * view-style callback. The loader is returned so tests can inspect ad, nativeAd and
	 * mediationAd.
	 */
	private AdLoader2 load(Map<String, String> headers, String body, VmaxAdView view) {
		server.serve("spot", body, headers);
		AdLoader2 loader = new AdLoader2();
		int before = heard.size();
		loader.loadAd("spot", activity, 320, view, "1", null, 1, false, "320", "50", null, callback(view), 0, null, "u",
				null, "0", false, null);
		waitFor(before + 1);
		return loader;
	}

	/**
	 * The view's own callback, as cacheAd hands it to AdLoader2.
	 */
	private BaseAd.AdListener callback(final VmaxAdView view) {
		return new BaseAd.AdListener() {
			@Override
			public void onAdLoaded(String markup) {
				// The state is set before onAdReady, so a listener already sees the view as ready.
				view.setAdState(VmaxAdView.AdState.STATE_AD_READY);
				listener.onAdReady(view);
			}
		};
	}

	private void waitFor(int heardCount) {
		waitUntil(() -> heard.size() >= heardCount);
	}

	/**
	 * Polls up to 500 times, idling the main looper before each 10 ms sleep so that posted
	 * callbacks run. On timeout or interrupt it returns quietly, and the caller's assertions
	 * report the failure.
	 */
	private static void waitUntil(BooleanSupplier done) {
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
			ShadowLooper.idleMainLooper();
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	private void operator(String operator) {
		// Sets the network operator string in the TelephonyManager shadow, which the country rules
		// then see.
		shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE)).setNetworkOperator(operator);
	}

	/**
	 * Starts a new session as if the process had restarted. Unlike setUp, it leaves the reward
	 * listeners in place.
	 */
	private void newProcess() throws Exception {
		setStatic(VmaxAdView.class, "sessionCounted", false);
		setStatic(VmaxSdk.class, "instance", null);
	}

	private static Map<String, String> headers(String markup) {
		Map<String, String> headers = new HashMap<String, String>();
		headers.put("X-VSERV-MARKUP", markup);
		return headers;
	}

	/**
	 * getDeclaredField and setAccessible reach the private static field; the null target is
	 * accepted because the field is static.
	 */
	private static void setStatic(Class<?> type, String name, Object value) throws Exception {
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, value);
	}
}
