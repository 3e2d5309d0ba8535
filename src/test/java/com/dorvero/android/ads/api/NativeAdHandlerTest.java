/*
 * Robolectric tests of NativeAdHandler against a local HTTP server that records each request's
 * path and User-Agent. The server returns a small PNG for paths ending in .png and an empty body
 * for anything else. setUp places a 300x200 VmaxAdView in an activity, with tagged child views for
 * the title, description, call to action and icon. Helpers move the ad to set how much of it
 * shows, make a URL resolvable to an activity, read the next started activity and poll the request
 * log. The tests cover rendering, click registration, impression timing, click trackers, link
 * fallback, AdChoices, native video, mediation, and an ad served end to end through AdServer.
 */
package com.dorvero.android.ads.api;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.widget.*;

import com.dorvero.android.ads.common.VmaxAdListener;
import com.dorvero.android.ads.exception.VmaxAdError;
import com.dorvero.android.ads.mediation.VmaxMediationSelector;
import com.dorvero.android.ads.nativeads.VmaxNativeMediaView;
import com.dorvero.android.ads.network.EventTracker;
import com.dorvero.android.ads.util.NetUtils;
import com.sun.net.httpserver.HttpServer;
import com.zenlavex.host.AdServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.util.*;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NativeAdHandlerTest {

	static final String LINK = "http://shop.example/item", FALLBACK = "http://fallback.example/";
	/**
	 * Synchronized because the server thread appends while the test thread counts.
	 */
	final List<String> hits = Collections.synchronizedList(new ArrayList<String>());
	final List<String> agents = Collections.synchronizedList(new ArrayList<String>());
	HttpServer server;
	Activity activity;
	FrameLayout root;
	VmaxAdView adView;
	TextView title, desc;
	Button cta;
	ImageView icon;

	@Before
	public void setUp() throws Exception {
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		// A 20x10 pixel image, so the test can check how the icon is scaled.
		ImageIO.write(new BufferedImage(20, 10, BufferedImage.TYPE_INT_RGB), "png", png);
		// Port 0 lets the system choose a free port; url() reads the actual one back.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", ex -> {
			hits.add(ex.getRequestURI().getPath());
			agents.add(ex.getRequestHeaders().getFirst("User-Agent"));
			byte[] body = ex.getRequestURI().getPath().endsWith(".png") ? png.toByteArray() : new byte[0];
			// A length of -1 tells HttpServer that no body follows; otherwise the exact PNG length
			// is sent.
			ex.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
			ex.getResponseBody().write(body);
			ex.close();
		});
		server.start();
		// setup() takes the activity through create, start and resume so its views can be laid
		// out.
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		root = new FrameLayout(activity);
		activity.setContentView(root);
		adView = new VmaxAdView(activity, "spot", VmaxAdView.UX_BANNER);
		// The 200 pixel height is the figure visible() relies on.
		root.addView(adView, new FrameLayout.LayoutParams(300, 200));
		title = add(new TextView(activity), "NativeTitle");
		desc = add(new TextView(activity), "NativeDescrition");
		cta = add(new Button(activity), "NativeCTA");
		icon = add(new ImageView(activity), "NativeIcon");
		// Runs the pending layout so root has a height before visible() reads it.
		shadowOf(getMainLooper()).idle();
	}

	@After
	public void tearDown() {
		server.stop(0);
	}

	<T extends View> T add(T view, String tag) {
		view.setTag(tag);
		view.setId(View.generateViewId());
		adView.addView(view);
		return view;
	}

	String url(String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	NativeAdHandler handler(String json) throws Exception {
		return new NativeAdHandler(new JSONObject(json), activity);
	}

	// Moves the ad so that the given percentage of its height is inside the window
	void visible(int percent) {
		// Pushes the ad's top to the window height minus the visible part. E.g. with percent 30
		// the top sits 60 of its 200 pixels above the window's bottom edge; with 0 it sits just
		// below, which calculateVisiblePercent reports as -1.
		adView.setTranslationY(root.getHeight() - 200 * percent / 100f);
	}

	void resolvable(String url) {
		ResolveInfo info = new ResolveInfo();
		info.activityInfo = new ActivityInfo();
		info.activityInfo.packageName = "com.browser";
		info.activityInfo.name = "com.browser.Main";
		// The shadow package manager now returns this activity for an ACTION_VIEW intent with
		// exactly this URL, and for no other URL.
		shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(url)), info);
	}

	String opened() {
		// Each call takes the next started intent off the shadow's queue, so a second call does
		// not see the same one again, and null means nothing was started.
		Intent intent = shadowOf(activity).getNextStartedActivity();
		return intent == null ? null : intent.getDataString();
	}

	// Waits (bounded) for n requests to the path, then a little longer so extra ones would show
	int hitsOf(String path, int n) throws InterruptedException {
		// Polls at most 250 times at 20 ms, about 5 seconds; n of 0 skips polling, so hitsOf(path,
		// 0) just waits 300 ms and counts any stray requests.
		for (int i = 0; i < 250 && n > 0 && Collections.frequency(hits, path) < n; i++) Thread.sleep(20);
		Thread.sleep(300);
		return Collections.frequency(hits, path);
	}

	@Test
	public void renderFillsTaggedViewsLoadsTheImageAndRegistersClicks() throws Exception {
		resolvable(LINK);
		// org.json accepts unquoted keys and single-quoted strings, which keeps these literals
		// short.
		handler("{title:'Title',desc:'Desc',ctaText:'Install',imageIcon:'" + url("/icon.png") + "',linkUrl:'" + LINK + "'}")
				.renderAdLayout(adView, adView);
		assertEquals("Title", title.getText().toString());
		assertEquals("Desc", desc.getText().toString());
		assertEquals("Install", cta.getText().toString());
		assertEquals(1, hitsOf("/icon.png", 1));
		// The icon is fetched off the main thread and set through the main looper, so the loop
		// idles the looper for up to about 2 seconds.
		for (int i = 0; i < 100 && icon.getDrawable() == null; i++) {
			Thread.sleep(20);
			shadowOf(getMainLooper()).idle();
		}
		float density = activity.getResources().getDisplayMetrics().density;
		// Expects a width of 48 dp in pixels; e.g. density 2 gives 96, although the source image
		// is 20 pixels wide.
		assertEquals(Math.round(48 * density), ((BitmapDrawable) icon.getDrawable()).getBitmap().getWidth());
		assertTrue(cta.hasOnClickListeners());
		assertFalse(title.hasOnClickListeners()); // the title is the fallback only when nothing is clickable
		cta.performClick();
		assertEquals(LINK, opened());
	}

	@Test
	public void clicksAreRegisteredOnlyWhenEveryListedViewIsInsideTheRegisteredView() throws Exception {
		String ad = "{title:'T',linkUrl:'" + LINK + "'}";
		View outside = new View(activity);
		outside.setId(View.generateViewId());
		// outside is not inside adView, so this list registers nothing, and the empty list on the
		// next line registers nothing either.
		handler(ad).registerImpression(adView, adView, adView, Arrays.asList(title, outside));
		handler(ad).registerImpression(adView, adView, adView, new ArrayList<View>());
		assertFalse(title.hasOnClickListeners());
		handler("{title:'T'}").registerImpression(adView, adView, adView, Arrays.asList(title, cta)); // no link
		assertFalse(title.hasOnClickListeners());
		handler(ad).registerImpression(adView, adView, adView, Arrays.asList(title, cta));
		assertTrue(title.hasOnClickListeners() && cta.hasOnClickListeners());
		assertFalse(desc.hasOnClickListeners());
	}

	@Test
	public void withoutAListTheViewOrElseTheGroupsChildrenAreRegistered() throws Exception {
		String ad = "{title:'T',linkUrl:'" + LINK + "'}";
		// With no list and a plain view, that view itself gets the listener.
		handler(ad).registerImpression(adView, adView, icon, null);
		assertTrue(icon.hasOnClickListeners());
		LinearLayout group = add(new LinearLayout(activity), "group");
		View a = new View(activity), b = new View(activity);
		group.addView(a);
		group.addView(b);
		// With no list and a ViewGroup, each child gets a listener and the group gets none.
		handler(ad).registerImpression(adView, adView, group, null);
		assertTrue(a.hasOnClickListeners() && b.hasOnClickListeners());
		assertFalse(group.hasOnClickListeners());
	}

	@Test
	public void impressionIsProcessedOnceWhenHalfTheAdIsVisible() throws Exception {
		// 30 percent is under the half the ad needs for an impression, so this scroll sends
		// nothing.
		visible(30);
		NativeAdHandler h = handler("{title:'T',linkUrl:'" + LINK + "',impTrackers:['" + url("/imp") + "']}");
		h.renderAdLayout(adView, adView);
		assertEquals(30, NativeAdHandler.calculateVisiblePercent(adView));
		h.onScrollChanged();
		assertEquals(0, hitsOf("/imp", 0));
		visible(100);
		assertEquals(100, NativeAdHandler.calculateVisiblePercent(adView));
		h.onScrollChanged();
		// Two scrolls at 100 percent, and later one at 60 percent, still give just one impression
		// request at the end.
		h.onScrollChanged();
		visible(0);
		assertEquals(-1, NativeAdHandler.calculateVisiblePercent(adView));
		h.onScrollChanged();
		visible(60);
		h.onScrollChanged();
		assertEquals(1, hitsOf("/imp", 1));
		// /imp is the only request in this test, so agents.get(0) is its User-Agent.
		assertEquals(NetUtils.getUserAgentHeader(activity).get("User-Agent"), agents.get(0));
	}

	@Test
	public void scrollTrackingWaitsOutAConfigurationChange() throws Exception {
		JSONObject ad = new JSONObject("{title:'T',linkUrl:'" + LINK + "',impTrackers:['" + url("/imp") + "']}");
		ad.put("onConfigChangeHappened", true);
		NativeAdHandler h = new NativeAdHandler(ad, activity);
		visible(0);
		h.renderAdLayout(adView, adView);
		visible(100);
		h.onScrollChanged(); // skipped while the flag is set, which is cleared a second later
		// Advances the main looper's clock past the one-second delay so the posted task that
		// clears the flag runs.
		shadowOf(getMainLooper()).idleFor(java.time.Duration.ofMillis(1100));
		assertFalse(ad.has("onConfigChangeHappened"));
		assertEquals(0, hitsOf("/imp", 0));
		h.onScrollChanged();
		assertEquals(1, hitsOf("/imp", 1));
	}

	@Test
	public void everyClickSendsTheClickTrackersAndTheFirstTheImpression() throws Exception {
		// At 0 percent no scroll impression can fire, so the single /imp hit checked below comes
		// from the clicks.
		visible(0);
		handler("{ctaText:'Go',linkUrl:'" + LINK + "',impTrackers:['" + url("/imp") + "'],clickTrackers:['"
				+ url("/clk") + "','" + url("/clk2") + "']}").renderAdLayout(adView, adView);
		cta.performClick();
		assertEquals(1, hitsOf("/clk", 1));
		cta.performClick();
		assertEquals(2, hitsOf("/clk", 2));
		// Each click sends every click tracker, so two clicks give two hits on each path.
		assertEquals(2, hitsOf("/clk2", 2));
		assertEquals(1, hitsOf("/imp", 1));
	}

	String openedOnClick(String link) throws Exception {
		handler("{ctaText:'Go',linkUrl:'" + link + "',linkFallback:'" + FALLBACK + "'}").renderAdLayout(adView, adView);
		cta.performClick();
		return opened();
	}

	@Test
	public void clickOpensTheLinkOrItsFallback() throws Exception {
		resolvable(FALLBACK);
		resolvable("http://browser.example/");
		// LINK is not resolvable here. An empty link, an intent URI without browser_fallback_url,
		// and an unresolved vmaxapp deep link all open linkFallback. The percent-encoded
		// browser_fallback_url is opened once decoded, since that URL was made resolvable.
		assertEquals(FALLBACK, openedOnClick(""));
		assertEquals(FALLBACK, openedOnClick("intent://x#Intent;scheme=vmaxapp;end"));
		assertEquals("http://browser.example/", openedOnClick(
				"intent://x#Intent;scheme=vmaxapp;S.browser_fallback_url=http%3A%2F%2Fbrowser.example%2F;end"));
		assertEquals(FALLBACK, openedOnClick("vmaxapp://x")); // a deep link to an app not installed
		handler("{ctaText:'Go',linkUrl:'intent://x#Intent;scheme=vmaxapp;end'}").renderAdLayout(adView, adView);
		cta.performClick(); // no fallback anywhere: nothing opens
		// The ad has no linkFallback and its intent URI has no browser fallback, so no activity is
		// started.
		assertNull(opened());
	}

	@Test
	public void adChoicesButtonIsAddedOrTheLayoutsOwnIsUsed() throws Exception {
		String ad = "{title:'T',linkUrl:'" + LINK + "',adchoiceActionURL:'http://choices.example/'}";
		// The child count is taken first, so the added button is expected at index children.
		int children = adView.getChildCount();
		handler(ad).renderAdLayout(adView, adView);
		assertEquals(children + 1, adView.getChildCount());
		View added = adView.getChildAt(children);
		assertTrue(added instanceof ImageButton);
		added.performClick();
		assertEquals("http://choices.example/", opened());

		adView.removeView(added);
		ImageView own = add(new ImageView(activity), "own");
		// Giving the view the vmax_adchoice_action resource id makes the handler show and wire
		// this view instead of adding its own button.
		own.setId(activity.getResources().getIdentifier("vmax_adchoice_action", "id", activity.getPackageName()));
		own.setVisibility(View.GONE);
		handler(ad).renderAdLayout(adView, adView);
		// The count stays children + 1 because the layout's own view replaced the removed button
		// and no new button was added.
		assertEquals(children + 1, adView.getChildCount());
		assertEquals(View.VISIBLE, own.getVisibility());
		own.performClick();
		assertEquals("http://choices.example/", opened());
	}

	@Test
	public void nativeVideoPlaysWhileVisibleAndSendsTheImpressionInView() throws Exception {
		RelativeLayout slot = add(new RelativeLayout(activity), "NativeMediaLayout");
		VmaxNativeMediaView media = new VmaxNativeMediaView(activity, url("/v.mp4"));
		JSONObject ad = new JSONObject("{title:'T',linkUrl:'" + LINK + "',impTrackers:['" + url("/imp") + "']}");
		// The media view reaches the handler as a value put into the ad's JSON object.
		ad.put("mediaView", media);
		NativeAdHandler h = new NativeAdHandler(ad, activity);
		h.renderAdLayout(adView, adView);
		assertSame(slot, media.getParent());
		assertTrue(media.isStartVideoFired() && media.isVideoAlreadyResumed());
		assertEquals(LINK, media.getLinkURL());
		assertEquals(0, hitsOf("/imp", 0)); // handed to the media view, not sent yet
		h.onScrollChanged();
		// At 20 percent the video pauses; at 80 percent below it resumes.
		visible(20);
		h.onScrollChanged();
		assertTrue(media.isVideoAlreadyPaused() && !media.isVideoAlreadyResumed());
		visible(80);
		h.onScrollChanged();
		assertTrue(media.isVideoAlreadyResumed() && !media.isVideoAlreadyPaused());
		assertFalse(media.isVideoCompleted());
		// The impression goes out once the video plays with most of the ad in view.
		assertEquals(1, hitsOf("/imp", 1));
	}

	@Test
	public void mediatedAdIsHandedToThePartner() throws Exception {
		VmaxMediationSelector selector = new VmaxMediationSelector();
		NativeAdHandler h = handler("{ctaText:'Go',linkUrl:'" + LINK + "',adchoiceActionURL:'http://choices.example/'}");
		h.setMediationInfo("InmobiNative", selector);
		int children = adView.getChildCount();
		h.renderAdLayout(adView, adView);
		// Rendering a mediated ad counts one impression on the selector, with adView as its
		// container.
		assertEquals(1, selector.getImpressionCount());
		assertSame(adView, selector.getContainer());
		assertFalse(cta.hasOnClickListeners()); // clicks belong to the partner
		assertEquals(children, adView.getChildCount()); // no AdChoices button for mediated ads

		h.setMediationInfo("GooglePlayServicesNative", selector); // AdMob, with no NativeAdchoice view
		h.renderAdLayout(adView, adView);
		// Rendering again counts a second impression on the same selector.
		assertEquals(2, selector.getImpressionCount());
	}

	@Test
	public void nativeAdServedToTheViewIsShownOrReportsBadJson() throws Exception {
		final List<String> heard = new ArrayList<String>();
		adView.setAdListener(new VmaxAdListener() {
			public void onAdReady(VmaxAdView v) { heard.add("ready"); }
			public void onAdError(VmaxAdError e) { heard.add("error " + e.getErrorCode()); }
			public void onAdClose() {}
			public void onAdMediaEnd(boolean video, long watched) {}
		});
		AdServer ads = AdServer.start();
		// SERVER_URL is static, so every later requestAd in this process goes to the local
		// AdServer.
		EventTracker.SERVER_URL = ads.url() + "ad";
		Map<String, String> headers = new HashMap<String, String>();
		// Sent as a response header with each served ad.
		headers.put("X-VSERV-MARKUP", "native");
		try {
			// First a valid native ad, then markup that is not JSON.
			for (String markup : new String[] { "{title:'Shown'}", "not json" }) {
				ads.serve("spot", markup, headers);
				int before = heard.size();
				adView.cacheAd();
				// Waits up to about 5 seconds for a new listener event, idling the main looper so
				// posted callbacks can run.
				for (int i = 0; i < 250 && heard.size() == before; i++) {
					Thread.sleep(20);
					shadowOf(getMainLooper()).idle();
				}
				adView.showAd();
			}
		} finally {
			ads.close();
		}
		assertEquals("Shown", title.getText().toString());
		// Both markups are cached and reported ready; showing the bad one reports error 1001, and
		// the title keeps the first ad's text.
		assertEquals(Arrays.asList("ready", "ready", "error 1001"), heard);
	}
}
