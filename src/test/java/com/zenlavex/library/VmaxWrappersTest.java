package com.zenlavex.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import com.dorvero.android.ads.api.AdWebView;
import com.dorvero.android.ads.api.VmaxAdView;
import com.dorvero.android.ads.network.EventTracker;
import com.zenlavex.host.AdServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * The ad SDK's banner and interstitial video wrappers against the ad server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class VmaxWrappersTest {

	private AdServer server;
	private Activity activity;

	@Before
	public void setUp() {
		server = AdServer.start();
		// A new server on a free port for each test; the "ad" suffix gives the /ad path that
		// request entries are checked against.
		EventTracker.SERVER_URL = server.url() + "ad";
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		VmaxBannerWrapperNoAPI.vmaxBannerAdViewNoApi = null;
	}

	@After
	public void tearDown() {
		// Closing the socket ends the server's accept loop.
		server.close();
	}

	@Test
	public void servedBannerReplacesTheOfflineOneAndErrorsBringItBack() {
		server.serve("banner", "<p>ad</p>", Collections.singletonMap("X-VSERV-MARKUP", "html"));
		VmaxBannerWrapperNoAPI.init(activity, "banner", android.R.drawable.ic_menu_gallery, "com.other", Gravity.BOTTOM);
		VmaxBannerWrapperNoAPI.showBanner();
		// Index 1 of the content view's image buttons is the offline banner, shown until a served
		// ad starts; index 0 is checked as hidden after hideBanner.
		View offline = imageButtons().get(1);
		assertEquals("offline first", View.VISIBLE, offline.getVisibility());

		VmaxAdView banner = VmaxBannerWrapperNoAPI.vmaxBannerAdViewNoApi;
		waitUntil(() -> banner.getAdState() == VmaxAdView.AdState.STATE_AD_STARTED);
		assertEquals(View.VISIBLE, banner.getVisibility());
		// The served HTML is shown in an AdWebView, and the offline image is hidden.
		assertTrue(banner.getChildAt(0) instanceof AdWebView);
		assertEquals(View.GONE, offline.getVisibility());

		VmaxBannerWrapperNoAPI.changeBannerToTop();
		// Masking keeps only the vertical gravity, so any horizontal gravity set alongside doesn't
		// affect the check.
		assertEquals(Gravity.TOP, ((FrameLayout.LayoutParams) banner.getLayoutParams()).gravity & Gravity.VERTICAL_GRAVITY_MASK);

		// An empty body for the spot makes the next refresh end in an error, as a no-fill.
		server.serve("banner", "", Collections.singletonMap("X-VSERV-MARKUP", "html"));
		banner.refreshAd();
		waitUntil(() -> banner.getAdState() == VmaxAdView.AdState.STATE_AD_ERROR);
		// The error is handled by posted work, so the looper has to run before the visibilities
		// change.
		ShadowLooper.idleMainLooper();
		assertEquals("no fill: offline", View.VISIBLE, offline.getVisibility());
		assertEquals("the old ad does not cover it", View.GONE, banner.getVisibility());

		VmaxBannerWrapperNoAPI.hideBanner();
		ShadowLooper.idleMainLooper();
		for (View view : Arrays.asList(banner, offline, imageButtons().get(0))) {
			assertEquals(View.GONE, view.getVisibility());
		}
		// An error after hideBanner must not bring the offline image back.
		banner.refreshAd();
		waitUntil(() -> banner.getAdState() == VmaxAdView.AdState.STATE_AD_ERROR);
		ShadowLooper.idleMainLooper();
		assertEquals("a refresh keeps a hidden banner hidden", View.GONE, offline.getVisibility());
	}

	@Test
	public void servedVastVideoPlaysWithItsTrackingAndTheNextIsCached() throws Exception {
		String base = server.url();
		// A minimal VAST 2.0 answer whose impression, start, midpoint and complete URLs and media
		// file all point back at the server, so every tracking hit shows in its request log.
		server.serve("video", "<VAST version=\"2.0\"><Ad><InLine><Impression>" + base + "imp</Impression><Creatives>"
				+ "<Creative><Linear><TrackingEvents><Tracking event=\"start\">" + base + "start</Tracking>"
				+ "<Tracking event=\"midpoint\">" + base + "mid</Tracking><Tracking event=\"complete\">" + base
				+ "done</Tracking></TrackingEvents><MediaFiles><MediaFile type=\"video/mp4\">" + base + "v.mp4"
				+ "</MediaFile></MediaFiles></Linear></Creative></Creatives></InLine></Ad></VAST>",
				Collections.singletonMap("X-VSERV-MARKUP", "vast"));
		// The media player's shadow needs info for a data source before it can prepare it: a 4000
		// ms duration and no preparation delay put the midpoint at 2 s.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(base + "v.mp4"), new ShadowMediaPlayer.MediaInfo(4000, 0));
		assertFalse(VmaxInterstitialVideoWrapper.isInterstitialVideoAvailable());

		VmaxInterstitialVideoWrapper.init(activity, "video");
		waitUntil(VmaxInterstitialVideoWrapper::isInterstitialVideoAvailable);
		VmaxInterstitialVideoWrapper.showInterstitialVideo();
		// Ten rounds of 500 ms of looper time, 5 s in all, carry the 4 s video past its midpoint
		// and end; the 50 ms sleeps let the tracking requests go out.
		for (int i = 0; i < 10; i++) {
			ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
			Thread.sleep(50);
		}
		waitUntil(() -> server.requests().contains("/done"));
		Dialog player = ShadowDialog.getLatestDialog();
		assertTrue(player.isShowing());
		// Clicking the first Button found in the player dialog closes it, as the next asserts
		// show.
		findButton(player.getWindow().getDecorView()).performClick();
		// Six requests in all: the ad, the four tracking hits and the next ad.
		waitUntil(() -> server.requests().size() == 6);

		List<String> requests = new ArrayList<String>(server.requests());
		assertFalse(player.isShowing());
		assertTrue(requests.get(0).startsWith("/ad?adspot=video&"));
		// Start is logged before the impression, then midpoint and complete.
		assertEquals(Arrays.asList("/start", "/imp", "/mid", "/done"), requests.subList(1, 5));
		assertTrue("cached again on close", requests.get(5).startsWith("/ad?adspot=video&"));
	}

	@Test
	public void servedHtmlInterstitialShownTwiceOpensOnce() {
		server.serve("html", "<p>ad</p>", Collections.singletonMap("X-VSERV-MARKUP", "html"));
		VmaxInterstitialVideoWrapper.init(activity, "html");
		waitUntil(VmaxInterstitialVideoWrapper::isInterstitialVideoAvailable);
		VmaxInterstitialVideoWrapper.showInterstitialVideo();
		VmaxInterstitialVideoWrapper.showInterstitialVideo(); // again while it is on screen
		ShadowLooper.idleMainLooper();
		// The second show is ignored while the first ad is up, so only one dialog is shown.
		assertEquals(1, ShadowDialog.getShownDialogs().size());
	}

	/**
	 * Collects the ImageButtons directly under the content view, in child order.
	 */
	private List<View> imageButtons() {
		ViewGroup content = activity.findViewById(android.R.id.content);
		List<View> buttons = new ArrayList<View>();
		for (int i = 0; i < content.getChildCount(); i++) {
			if (content.getChildAt(i) instanceof ImageButton) {
				buttons.add(content.getChildAt(i));
			}
		}
		return buttons;
	}

	/**
	 * Depth-first search that returns the first Button it reaches, or null if there is none.
	 */
	private static View findButton(View view) {
		if (view instanceof Button) {
			return view;
		}
		// With the instanceof check in the loop condition, leaf views end the loop before any
		// cast.
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			View found = findButton(((ViewGroup) view).getChildAt(i));
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/**
	 * Polls up to 500 times, about 5 s of sleep plus idling time, and returns quietly on timeout
	 * or interrupt, leaving the caller's next assertion to report the failure.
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
}
