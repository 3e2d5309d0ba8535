/*
 * Exercises the static AdMob wrappers as the game calls them: banner, interstitial, interstitial
 * video, triggered ad, rewarded video and native ad. Robolectric runs with the GameHost shadows,
 * which record host callbacks in GameHost.calls. Ad loads and lifecycle events arrive as
 * main-looper tasks, so tests step them with idleMainLooper, or with runOneTask for a single
 * event. Retries after a failed load run on java.util.Timer threads, which timerStartedBy finds
 * and awaitTimerRan waits on in real time. The wrappers keep static state, so setUp and tearDown
 * reset the recorded calls, isBannerShouldShow and the backdrop visibility.
 */
package com.zenlavex.library;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import com.dorvero.android.ads.R;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;
import com.zenlavex.host.GameHost;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

/** The AdMob wrappers as the game calls them, against the stand-in SDK. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {GameHost.AdMobInterstitialHost.class, GameHost.AdMobRewardedHost.class})
public class AdMobWrappersTest {

	// Ads load for KEY and fail to load for BAD, as the tests below show; PKG is the package that
	// the offline ads point to.
	static final String KEY = "ca-app-pub-1234567890123456/9876543210", BAD = "not-an-ad-unit", PKG = "com.example.other";
	// The drawable must reach both the offline banner's background and the DRAWABLE extra of the
	// offline screen.
	static final int ART = R.drawable.vmax_adchoices;
	// The exact strings that the host shadow records for interstitial shown and dismissed.
	static final String SHOWN = "AdMobInterstitialAdsWrapper.onInterstitialShown()",
			DISMISSED = "AdMobInterstitialAdsWrapper.onInterstitialDismissed()";

	Activity activity;

	@Before
	public void setUp() {
		GameHost.calls.clear();
		// Both are static and outlive a test, so each test starts from a hidden banner with the
		// backdrop shown.
		AdMobBannerWrapper.isBannerShouldShow = false;
		AdMobBannerWrapper.setBackdropVisibility(true);
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		activity = Robolectric.buildActivity(Activity.class).setup().get();
	}

	@After
	public void tearDown() {
		GameHost.calls.clear();
		AdMobBannerWrapper.setBackdropVisibility(true);
	}

	// ---- banner ----

	private void initBanner(String key) {
		AdMobBannerWrapper.init(activity, R.string.screen_type, key, ART, PKG, Gravity.BOTTOM, false);
	}

	/** Views the wrapper added to the content view, in order, of that type. */
	private List<View> added(Class<?> type) {
		// Only direct children of the content view are scanned, in insertion order. Tests rely on
		// this: ImageButton 0 is the backdrop and ImageButton 1 is the offline banner.
		ViewGroup content = activity.findViewById(android.R.id.content);
		List<View> out = new ArrayList<View>();
		for (int i = 0; i < content.getChildCount(); i++) {
			if (type.isInstance(content.getChildAt(i))) {
				out.add(content.getChildAt(i));
			}
		}
		return out;
	}

	@Test
	public void bannerShowsOfflineFirstThenOnlineAndHideHidesAll() {
		initBanner(KEY);
		// init adds the backdrop, the offline banner and the AdView, and the AdView stays hidden
		// until an ad loads.
		View backdrop = added(ImageButton.class).get(0), offline = added(ImageButton.class).get(1);
		View online = added(AdView.class).get(0);
		assertEquals(View.GONE, online.getVisibility());

		// Before the load finishes, the offline banner and the backdrop stand in.
		AdMobBannerWrapper.showBanner();
		assertEquals(View.VISIBLE, offline.getVisibility());
		assertEquals(View.VISIBLE, backdrop.getVisibility());
		// The offline banner's background was created from ART.
		assertEquals(ART, shadowOf(offline.getBackground()).getCreatedFromResId());
		assertEquals(View.GONE, online.getVisibility());

		ShadowLooper.idleMainLooper(); // the ad loads
		assertEquals(View.GONE, offline.getVisibility());
		assertEquals(View.VISIBLE, online.getVisibility());
		assertEquals(View.VISIBLE, backdrop.getVisibility());
		// The backdrop's height equals the standard banner height in pixels for this activity.
		assertEquals(AdSize.BANNER.getHeightInPixels(activity), backdrop.getLayoutParams().height);
		assertEquals(Gravity.CENTER | Gravity.BOTTOM, ((FrameLayout.LayoutParams) online.getLayoutParams()).gravity);

		AdMobBannerWrapper.changeBannerToTop();
		// After moving, gravity is CENTER_HORIZONTAL with TOP, not the CENTER used at init.
		assertEquals(Gravity.CENTER_HORIZONTAL | Gravity.TOP, ((FrameLayout.LayoutParams) online.getLayoutParams()).gravity);
		assertEquals(Gravity.CENTER_HORIZONTAL | Gravity.TOP, ((FrameLayout.LayoutParams) offline.getLayoutParams()).gravity);
		AdMobBannerWrapper.changeBannerToBottom();
		assertEquals(Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM, ((FrameLayout.LayoutParams) backdrop.getLayoutParams()).gravity);

		AdMobBannerWrapper.hideBanner();
		// The looper is idled before checking, so anything that hideBanner posted has run.
		ShadowLooper.idleMainLooper();
		for (View v : Arrays.asList(backdrop, offline, online)) {
			assertEquals(View.GONE, v.getVisibility());
		}
	}

	@Test
	public void failedBannerLoadKeepsOfflineBannerAndRetriesAfterTwoAndAHalfSeconds() throws Exception {
		initBanner(BAD);
		View offline = added(ImageButton.class).get(1), online = added(AdView.class).get(0);
		AdMobBannerWrapper.showBanner();
		Thread retry = timerStartedBy(ShadowLooper::idleMainLooper); // the load fails
		assertEquals(View.VISIBLE, offline.getVisibility());
		assertEquals(View.GONE, online.getVisibility());

		// timerStartedBy captures the timer after scheduling, so the measured wait can only be
		// shorter than the real delay. The 2000 ms bound leaves room below two and a half seconds.
		long waited = awaitTimerRan(retry, 6000);
		assertTrue("retried after " + waited + " ms", waited >= 2000);
		assertFalse("the retry posted a new show (left unrun, so no further retry follows)", shadowOf(getMainLooper()).isIdle());
		// The offline banner stays visible after the retry, because the posted show is left unrun.
		assertEquals(View.VISIBLE, offline.getVisibility());

		AdMobBannerWrapper.hideBanner();
		assertEquals(View.GONE, offline.getVisibility());
	}

	@Test
	public void offlineBannerWithoutBackdropOpensTheStorePageOfThePackage() {
		// The backdrop is turned off before init, and tearDown turns it back on.
		AdMobBannerWrapper.setBackdropVisibility(false);
		initBanner(BAD);
		View backdrop = added(ImageButton.class).get(0), offline = added(ImageButton.class).get(1);
		AdMobBannerWrapper.showBanner();
		assertEquals(View.VISIBLE, offline.getVisibility());
		assertEquals(View.GONE, backdrop.getVisibility());

		// A click on the offline banner starts an ACTION_VIEW intent for the store page of PKG.
		offline.performClick();
		Intent store = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals(Uri.parse("market://details?id=" + PKG), store.getData());
		AdMobBannerWrapper.hideBanner();
	}

	// ---- interstitials, triggered ad ----

	@Test
	public void loadedInterstitialIsShownWithHostCallbacksAndReloadedAfterClose() {
		AdMobInterstitialAdsWrapper.init(activity, KEY, ART, PKG, false);
		// Not ready until the looper runs the load.
		assertFalse(AdMobInterstitialAdsWrapper.isInterstitialReady());
		ShadowLooper.idleMainLooper();
		assertTrue(AdMobInterstitialAdsWrapper.isInterstitialReady());

		AdMobInterstitialAdsWrapper.showInterstitialAds();
		assertEquals(Arrays.asList(SHOWN), GameHost.calls);
		shadowOf(getMainLooper()).runOneTask(); // opened
		shadowOf(getMainLooper()).runOneTask(); // closed: a new load is asked for
		assertEquals(Arrays.asList(SHOWN, DISMISSED), GameHost.calls);
		assertFalse(AdMobInterstitialAdsWrapper.isInterstitialReady());
		ShadowLooper.idleMainLooper();
		assertTrue(AdMobInterstitialAdsWrapper.isInterstitialReady());
		// A loaded interstitial starts no offline screen.
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	private void assertOfflineScreen() {
		// The next started activity must be OfflineAdsActivity, carrying ART and PKG as its
		// DRAWABLE and PACKAGE extras.
		Intent offline = shadowOf(activity).getNextStartedActivity();
		assertEquals(OfflineAdsActivity.class.getName(), offline.getComponent().getClassName());
		assertEquals(ART, offline.getIntExtra("DRAWABLE", 0));
		assertEquals(PKG, offline.getStringExtra("PACKAGE"));
	}

	@Test
	public void interstitialThatFailedToLoadReloadsAndShowsTheOfflineScreen() {
		AdMobInterstitialAdsWrapper.init(activity, BAD, ART, PKG, false);
		ShadowLooper.idleMainLooper();
		assertFalse(AdMobInterstitialAdsWrapper.isInterstitialReady());

		// Showing while not ready opens the offline screen and posts a reload instead of calling
		// the host.
		AdMobInterstitialAdsWrapper.showInterstitialAds();
		assertOfflineScreen();
		assertFalse("a reload is pending", shadowOf(getMainLooper()).isIdle());
		ShadowLooper.idleMainLooper();
		// The reload fails as well, and no host callback was made at any point.
		assertTrue(GameHost.calls.isEmpty());
	}

	@Test
	public void interstitialVideoShowsLoadedAdSilentlyAndOfflineScreenUntilReloaded() {
		AdMobInterstitiaVideoAdsWrapper.init(activity, KEY, ART, PKG, false);
		ShadowLooper.idleMainLooper();
		assertTrue(AdMobInterstitiaVideoAdsWrapper.isInterstitialReady());

		// The video wrapper shows a loaded ad without starting any activity, and it records no
		// host callback, as checked at the end.
		AdMobInterstitiaVideoAdsWrapper.showInterstitialAds();
		assertNull(shadowOf(activity).getNextStartedActivity());
		shadowOf(getMainLooper()).runOneTask(); // opened
		shadowOf(getMainLooper()).runOneTask(); // closed: a reload is asked for
		assertFalse(AdMobInterstitiaVideoAdsWrapper.isInterstitialReady());
		AdMobInterstitiaVideoAdsWrapper.showInterstitialAds(); // not reloaded yet: a reload and the offline screen
		assertOfflineScreen();
		shadowOf(getMainLooper()).runOneTask(); // the close's reload
		assertTrue(AdMobInterstitiaVideoAdsWrapper.isInterstitialReady());
		assertFalse("two reloads are pending: the close's and the show's", shadowOf(getMainLooper()).isIdle());
		ShadowLooper.idleMainLooper();
		assertTrue(GameHost.calls.isEmpty());
	}

	@Test
	public void triggeredAdReadyFollowsLoadAndClose() {
		AdMobTriggeredAdsWrapper.init(activity, KEY, false);
		assertFalse(AdMobTriggeredAdsWrapper.isTriggeredAdsReady());
		ShadowLooper.idleMainLooper();
		assertTrue(AdMobTriggeredAdsWrapper.isTriggeredAdsReady());

		AdMobTriggeredAdsWrapper.showTriggeredAds();
		shadowOf(getMainLooper()).runOneTask(); // opened
		// Still ready while the ad is open; the flag drops only on close.
		assertTrue(AdMobTriggeredAdsWrapper.isTriggeredAdsReady());
		shadowOf(getMainLooper()).runOneTask(); // closed
		assertFalse(AdMobTriggeredAdsWrapper.isTriggeredAdsReady());
		ShadowLooper.idleMainLooper(); // reloaded
		assertTrue(AdMobTriggeredAdsWrapper.isTriggeredAdsReady());
	}

	@Test
	public void triggeredAdThatFailedToLoadIsLoadedAgainOnShow() throws Exception {
		AdMobTriggeredAdsWrapper.init(activity, BAD, false);
		ShadowLooper.idleMainLooper(); // the first load fails
		assertFalse(AdMobTriggeredAdsWrapper.isTriggeredAdsReady());

		// Points the private static ad at KEY, so a reload started by showTriggeredAds can
		// succeed. Readiness after the show proves that showing a failed ad loads it again.
		Field f = AdMobTriggeredAdsWrapper.class.getDeclaredField("mInterstitialAd");
		f.setAccessible(true);
		((InterstitialAd) f.get(null)).setAdUnitId(KEY); // the ad network can serve again
		AdMobTriggeredAdsWrapper.showTriggeredAds();
		ShadowLooper.idleMainLooper();
		assertTrue(AdMobTriggeredAdsWrapper.isTriggeredAdsReady());
	}

	// ---- rewarded video ----

	@Test
	public void rewardedVideoLoadsTheKeyAndRewardsOrCancels() throws Exception {
		AdMobRewardedVideoWrapper.init(activity, KEY, false);
		assertFalse(AdMobRewardedVideoWrapper.isRewardedVideoLoaded());
		ShadowLooper.idleMainLooper();
		assertTrue(AdMobRewardedVideoWrapper.isRewardedVideoLoaded());

		AdMobRewardedVideoWrapper.showRewardedVideo();
		// Idling runs open, reward and close; onVideoSuccess is recorded, and the reload has
		// finished by the end of the idle.
		ShadowLooper.idleMainLooper();
		assertEquals(Arrays.asList("AdMobRewardedVideoWrapper.onVideoSuccess()"), GameHost.calls);
		assertTrue("reloaded after close", AdMobRewardedVideoWrapper.isRewardedVideoLoaded());

		// The stand-in always rewards; a close without reward goes to its listener directly.
		Field f = AdMobRewardedVideoWrapper.mAd.getClass().getDeclaredField("listener");
		f.setAccessible(true);
		((RewardedVideoAdListener) f.get(AdMobRewardedVideoWrapper.mAd)).onRewardedVideoAdClosed();
		// A close delivered straight to the listener is recorded as onVideoCanceled, and nothing
		// else is added.
		assertEquals("AdMobRewardedVideoWrapper.onVideoCanceled()", GameHost.calls.get(1));
		assertEquals(2, GameHost.calls.size());
	}

	@Test
	public void failedRewardedLoadIsRetriedFiveSecondsLater() throws Exception {
		AdMobRewardedVideoWrapper.init(activity, BAD, false);
		Thread retry = timerStartedBy(ShadowLooper::idleMainLooper); // the load fails
		assertFalse(AdMobRewardedVideoWrapper.isRewardedVideoLoaded());
		long waited = awaitTimerRan(retry, 8000);
		// Checked against 4500 ms, which leaves room below five seconds.
		assertTrue("retried after " + waited + " ms", waited >= 4500);
		assertFalse("the new load is posted (left unrun, so no further retry follows)", shadowOf(getMainLooper()).isIdle());
	}

	// ---- native ----

	private static Object nativeField(String name) throws Exception {
		// Reads a private static field of the native wrapper by name, for checking stored ad
		// content.
		Field f = AdMobNativeAdvancedWrapper.class.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(null);
	}

	@Test
	public void nativeContentAdFieldsAreStored() throws Exception {
		AdMobNativeAdvancedWrapper.init(activity, KEY);
		AdMobNativeAdvancedWrapper.loadNativeAd();
		ShadowLooper.idleMainLooper();
		// The texts and image URIs are built from KEY's two number parts: 1234567890123456 as
		// publisher and 9876543210 as slot.
		String base = "https://ads.invalid/1234567890123456/9876543210/";
		assertEquals("Ad 9876543210", nativeField("HEADLINE"));
		assertEquals("Content ad for slot 9876543210 of publisher 1234567890123456", nativeField("DESCRIPTION"));
		assertEquals("Open 9876543210", nativeField("ACTION_TEXT"));
		assertEquals("Publisher 1234567890123456", nativeField("ADVERTISER"));
		assertEquals(Uri.parse(base + "logo.png"), nativeField("LOGO_URI"));
		assertEquals(Uri.parse(base + "image.png"), nativeField("CONTENT_IMAGE_URI"));
	}

	@Test
	public void nativeAdLoadsOnTheMainThreadFromTheTimerOrTheGameThread() throws Exception {
		AdMobNativeAdvancedWrapper.init(activity, "ca-app-pub-1111111111111111/2222222222");
		// Polls for up to about 2 s until the timer posts the first load to the main looper, then
		// runs it.
		for (int i = 0; i < 200 && shadowOf(getMainLooper()).isIdle(); i++) {
			Thread.sleep(10); // the first load is due after 500 ms
		}
		ShadowLooper.idleMainLooper();
		assertEquals("Ad 2222222222", nativeField("HEADLINE"));

		AdMobNativeAdvancedWrapper.init(activity, KEY);
		// Loading from a thread without a Looper must throw nothing, and the ad arrives once the
		// main looper is idled.
		assertNull(thrownOnTheGameThread(AdMobNativeAdvancedWrapper::loadNativeAd));
		ShadowLooper.idleMainLooper();
		assertEquals("Ad 9876543210", nativeField("HEADLINE"));
	}

	/** Runs r on a thread without a Looper, as the game's native side calls; returns what it threw. */
	static Throwable thrownOnTheGameThread(Runnable r) throws InterruptedException {
		// The one-element array lets the handler lambda hand the throwable back; join makes sure
		// it is written before it is read.
		final Throwable[] thrown = new Throwable[1];
		Thread game = new Thread(r);
		game.setUncaughtExceptionHandler((t, e) -> thrown[0] = e);
		game.start();
		game.join();
		return thrown[0];
	}

	/** Runs r and returns the one java.util.Timer thread it started. */
	static Thread timerStartedBy(Runnable r) {
		// Any thread new since this snapshot whose name starts with "Timer-" was started by r, the
		// default name for java.util.Timer threads. Exactly one is required.
		Set<Thread> before = Thread.getAllStackTraces().keySet();
		r.run();
		List<Thread> started = new ArrayList<Thread>();
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			if (t.getName().startsWith("Timer-") && !before.contains(t)) {
				started.add(t);
			}
		}
		assertEquals(1, started.size());
		return started.get(0);
	}

	/** Waits (real time, bounded) until the timer has run its one task; returns the ms waited. */
	static long awaitTimerRan(Thread timer, long maxMs) throws InterruptedException {
		long start = System.currentTimeMillis();
		// A Timer thread is TIMED_WAITING while a task is scheduled and WAITING once its queue is
		// empty, so reaching both states in turn means the task ran. The method fails if maxMs
		// passes first.
		for (Thread.State s : new Thread.State[] {Thread.State.TIMED_WAITING, Thread.State.WAITING}) {
			while (timer.getState() != s) { // scheduled, then idle again after the task
				assertTrue("timer not " + s + " within " + maxMs + " ms", System.currentTimeMillis() - start < maxMs);
				Thread.sleep(10);
			}
		}
		return System.currentTimeMillis() - start;
	}
}
