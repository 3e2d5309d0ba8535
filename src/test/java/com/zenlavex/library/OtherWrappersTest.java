/*
 * Checks each wrapper by the callbacks that the Chartboost and Unity Ads shadows record in
 * GameHost.calls, by the activities the test activity starts, and by what Firebase writes to the
 * log. The Chartboost tests set the device's total memory before init, because the wrapper chooses
 * between a real interstitial and the offline screen from it. The offline screen is also started
 * directly with the same drawable and package extras. Unity's placement id is a static setting
 * that one test changes, so tearDown puts it back.
 */
package com.zenlavex.library;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.zenlavex.host.GameHost;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

/** The Chartboost, offline screen, Firebase and Unity Ads wrappers. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {GameHost.ChartboostHost.class, GameHost.UnityAdsHost.class})
public class OtherWrappersTest {

	// Package the offline screen's store link must point to, checked on both the intent extra and
	// the market URI.
	static final String PKG = "com.example.other";
	// Any drawable serves as the offline art; the tests only compare its resource id.
	static final int ART = com.dorvero.android.ads.R.drawable.vmax_adchoices;
	// The host calls for one Chartboost ad shown and then closed, in that order.
	static final String CB_SHOWN = "ChartboostWrapper.onInterstitialShown()",
			CB_DISMISSED = "ChartboostWrapper.onInterstitialDismissed()";

	Activity activity;

	@Before
	public void setUp() {
		GameHost.calls.clear();
		activity = Robolectric.buildActivity(Activity.class).setup().get();
	}

	@After
	public void tearDown() {
		GameHost.calls.clear();
		// Restores the "rewardedVideo" placement after the Unity test switches to "other".
		UnityAdsWrapper.setVideoPlacementId("rewardedVideo");
	}

	// ---- Chartboost ----

	private void initChartboost(long totalMem) {
		ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
		mi.totalMem = totalMem;
		// The memory info is set before init, so the wrapper sees this total whenever it reads it.
		shadowOf((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(mi);
		ChartboostWrapper.initWithKey(activity, "app-id", "app-signature", ART, PKG);
		// Runs the work posted by init, which caches an ad in the larger-memory case.
		ShadowLooper.idleMainLooper();
	}

	private void assertOfflineScreen() {
		// Takes the next started intent off the queue, so each call checks one launch.
		Intent offline = shadowOf(activity).getNextStartedActivity();
		assertEquals(OfflineAdsActivity.class.getName(), offline.getComponent().getClassName());
		assertEquals(ART, offline.getIntExtra("DRAWABLE", 0));
		assertEquals(PKG, offline.getStringExtra("PACKAGE"));
	}

	@Test
	public void chartboostShowsTheCachedAdElseCachesAgainAndShowsOfflineScreen() {
		// 1,024,000,001 bytes is one byte over the total used in the next test, so real ads are
		// allowed.
		initChartboost(1024000001L);
		ChartboostWrapper.showInterstitialID();
		ShadowLooper.idleMainLooper();
		// The cached ad is shown and dismissed within one idle, and no offline screen is started.
		assertEquals(Arrays.asList(CB_SHOWN, CB_DISMISSED), GameHost.calls);
		assertNull(shadowOf(activity).getNextStartedActivity());

		ChartboostWrapper.showInterstitialEN(); // the cached ad was used up
		// The offline screen is launched synchronously, before any idle.
		assertOfflineScreen();
		ShadowLooper.idleMainLooper(); // cached again
		ChartboostWrapper.showCrossInterstitial();
		ShadowLooper.idleMainLooper();
		assertEquals(Arrays.asList(CB_SHOWN, CB_DISMISSED, CB_SHOWN, CB_DISMISSED), GameHost.calls);
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void chartboostAtOrUnderTheMemoryLimitAlwaysShowsTheOfflineScreen() {
		// At exactly 1,024,000,000 bytes no ad is ever shown; even after idling, nothing reaches
		// the host.
		initChartboost(1024000000L);
		ChartboostWrapper.showInterstitialID();
		assertOfflineScreen();
		ShadowLooper.idleMainLooper();
		assertTrue(GameHost.calls.isEmpty());
	}

	// ---- offline screen ----

	@Test
	public void offlineScreenShowsTheDrawableOpensTheStoreAndCloses() {
		Intent intent = new Intent(activity, OfflineAdsActivity.class).putExtra("DRAWABLE", ART).putExtra("PACKAGE", PKG);
		OfflineAdsActivity screen = Robolectric.buildActivity(OfflineAdsActivity.class, intent).setup().get();
		View root = screen.findViewById(zenlavex.com.libchartboost.R.id.layout_root);
		// getCreatedFromResId shows the root's background came from the DRAWABLE extra.
		assertEquals(ART, shadowOf(root.getBackground()).getCreatedFromResId());

		// A tap on the root opens the store page for PACKAGE and leaves the screen open; only the
		// close button finishes it.
		root.performClick();
		Intent store = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals(Uri.parse("market://details?id=" + PKG), store.getData());
		assertFalse(screen.isFinishing());

		screen.findViewById(zenlavex.com.libchartboost.R.id.btnCloseAds).performClick();
		assertTrue(screen.isFinishing());
	}

	// ---- Firebase ----

	@Test
	public void firebaseEventsReachAnalyticsAndTheCustomBundleIsClearedAfterUse() {
		FirebaseWrapper.init(activity);
		FirebaseWrapper.logScreen("MainMenu");
		FirebaseWrapper.logEvent("shop", "buy_coins");
		FirebaseWrapper.addToBundle("mode", "hard");
		FirebaseWrapper.addToBundle("score", 120);
		// logCustom is called twice: the bundle built by addToBundle goes with the first event
		// only, and the second is logged with an empty bundle.
		FirebaseWrapper.logCustom("level_end");
		FirebaseWrapper.logCustom("level_end");

		List<String> lines = new ArrayList<String>();
		// The events are read back from the "FA" log tag, in the order they were logged.
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FA")) {
			lines.add(item.msg);
		}
		// logScreen puts its value under item_name, and logEvent puts its category and name under
		// item_category and item_name.
		assertEquals(Arrays.asList(
				"Log_Screen {item_name=MainMenu}",
				"Log_Event {item_category=shop, item_name=buy_coins}",
				"level_end {mode=hard, score=120}",
				"level_end {}"), lines);
	}

	// ---- Unity Ads ----

	@Test
	public void unityCompletedVideoRewardsAndOtherPlacementIsNotLoaded() {
		UnityAdsWrapper.init(activity, "1234567");
		// The ad is not ready until the looper has run the SDK's init callbacks.
		assertFalse(UnityAdsWrapper.isRewardedVideoLoaded());
		ShadowLooper.idleMainLooper();
		assertTrue(UnityAdsWrapper.isRewardedVideoLoaded());

		UnityAdsWrapper.showRewardedVideo();
		ShadowLooper.idleMainLooper();
		// A completed video gives one onVideoSuccess, and another ad is ready afterwards.
		assertEquals(Arrays.asList("UnityAdsWrapper.onVideoSuccess()"), GameHost.calls);
		assertTrue("ready again", UnityAdsWrapper.isRewardedVideoLoaded());

		UnityAdsWrapper.setVideoPlacementId("other");
		// Readiness is per placement, and "other" was never loaded.
		assertFalse(UnityAdsWrapper.isRewardedVideoLoaded());
		UnityAdsWrapper.showRewardedVideo(); // not ready: nothing is shown and nothing reported
		ShadowLooper.idleMainLooper();
		// The log still holds only the earlier success call.
		assertEquals(1, GameHost.calls.size());
	}

	@Test
	public void unitySdkErrorIsReportedAsCancel() {
		// An empty game id makes the SDK report an error, which the wrapper passes on as
		// onVideoCanceled.
		UnityAdsWrapper.init(activity, "");
		ShadowLooper.idleMainLooper();
		assertEquals(Arrays.asList("UnityAdsWrapper.onVideoCanceled()"), GameHost.calls);
		assertFalse(UnityAdsWrapper.isRewardedVideoLoaded());
	}
}
