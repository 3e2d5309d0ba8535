package com.zenlavex.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorvero.android.ads.R;
import com.dorvero.android.ads.api.AdWebView;
import com.dorvero.android.ads.api.VmaxAdReward;
import com.dorvero.android.ads.api.VmaxAdView;
import com.dorvero.android.ads.api.VmaxSdk;
import com.dorvero.android.ads.common.VmaxAdListener;
import com.dorvero.android.ads.exception.VmaxAdError;
import com.dorvero.android.ads.network.EventTracker;
import com.dorvero.android.ads.util.CountryAttributes;
import com.dorvero.android.ads.util.CountryNames;
import com.google.android.gms.ads.AdView;
import com.zenlavex.host.AdServer;
import com.zenlavex.host.GameHost;
import com.zenlavex.library.AdMobBannerWrapper;
import com.zenlavex.library.AdMobInterstitiaVideoAdsWrapper;
import com.zenlavex.library.AdMobInterstitialAdsWrapper;
import com.zenlavex.library.AdMobNativeAdvancedWrapper;
import com.zenlavex.library.AdMobRewardedVideoWrapper;
import com.zenlavex.library.AdMobTriggeredAdsWrapper;
import com.zenlavex.library.ChartboostWrapper;
import com.zenlavex.library.FirebaseWrapper;
import com.zenlavex.library.IAP;
import com.zenlavex.library.OfflineAdsActivity;
import com.zenlavex.library.UnityAdsWrapper;
import com.zenlavex.library.VmaxBannerWrapperNoAPI;
import com.zenlavex.library.VmaxInterstitialVideoWrapper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.TimeUnit;

/**
 * The example: a game's activity using the library as a game does, run under Robolectric with
 * the stand-ins of stubs/ (mvn -q test -Dtest=ExampleGame). It prints what each call led to.
 * -Dexample.adUnit= (empty) gives every ad network a malformed key, so the offline fallbacks show.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {GameHost.IAPHost.class, GameHost.AdMobInterstitialHost.class, GameHost.AdMobRewardedHost.class,
		GameHost.ChartboostHost.class, GameHost.UnityAdsHost.class})
public class ExampleGame {

	static final String AD_UNIT = System.getProperty("example.adUnit", "ca-app-pub-1111222233334444/5555666677");
	static final String OTHER_GAME = "com.zenlavex.othergame";
	static final int OFFLINE_ART = android.R.drawable.ic_menu_gallery;

	/**
	 * The game's activity: at start it sets up analytics, purchases and every ad network.
	 */
	public static class GameActivity extends Activity {
		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			setContentView(new FrameLayout(this));
			boolean keys = !AD_UNIT.isEmpty();
			FirebaseWrapper.init(this);
			IAP.init(this);
			AdMobBannerWrapper.init(this, R.string.screen_type, AD_UNIT, OFFLINE_ART, OTHER_GAME, Gravity.BOTTOM, false);
			AdMobInterstitialAdsWrapper.init(this, AD_UNIT, OFFLINE_ART, OTHER_GAME, false);
			AdMobInterstitiaVideoAdsWrapper.init(this, AD_UNIT, OFFLINE_ART, OTHER_GAME, false);
			AdMobTriggeredAdsWrapper.init(this, AD_UNIT, false);
			AdMobRewardedVideoWrapper.init(this, AD_UNIT, false);
			AdMobNativeAdvancedWrapper.init(this, AD_UNIT);
			ChartboostWrapper.initWithKey(this, keys ? "5f1e2d3c4b5a" : "", keys ? "9a8b7c6d5e4f" : "", OFFLINE_ART, OTHER_GAME);
			UnityAdsWrapper.init(this, keys ? "1234567" : "");
		}
	}

	Activity game;
	AdServer server;

	@Test
	public void play() throws Exception {
		server = AdServer.start();
		EventTracker.SERVER_URL = server.url() + "ad";
		serveAds();
		GameHost.skus.addAll(Arrays.asList("coins_100", "remove_ads"));
		setMemory(2048L * 1024 * 1024);
		VmaxSdk sdk = VmaxSdk.getInstance();
		sdk.setUserAge(VmaxSdk.UserAge.AGE_25to34);
		sdk.setUserGender(VmaxSdk.Gender.GENDER_FEMALE);
		sdk.setUserCity("Pune");
		sdk.setUserEmail("player@example.com");
		sdk.setLoginId("player-7");
		sdk.setUserDidIAP(true);
		sdk.setUserDidIncent(false);

		say("== start: ad unit '" + AD_UNIT + "'");
		shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
		game = Robolectric.buildActivity(GameActivity.class).setup().get();
		settle(600);

		say("== AdMob banner");
		AdMobBannerWrapper.showBanner();
		say("showBanner: offline " + shown(imageButtonAt(1)) + ", backdrop " + shown(imageButtonAt(0)));
		settle(300);
		say("after the load: online " + shown(contentChild(AdView.class)) + ", offline " + shown(imageButtonAt(1)));
		AdMobBannerWrapper.changeBannerToTop();
		AdMobBannerWrapper.onPause();
		AdMobBannerWrapper.onResume();
		ShadowLooper.idleMainLooper();
		say("changeBannerToTop: online gravity top = " + (((FrameLayout.LayoutParams) contentChild(AdView.class).getLayoutParams()).gravity & Gravity.TOP));
		imageButtonAt(1).performClick();
		say("offline banner click opens " + startedUri(game));
		AdMobBannerWrapper.hideBanner();
		ShadowLooper.idleMainLooper();
		say("hideBanner: online " + shown(contentChild(AdView.class)) + ", offline " + shown(imageButtonAt(1)) + ", backdrop " + shown(imageButtonAt(0)));

		say("== AdMob interstitial, offline screen");
		say("isInterstitialReady = " + AdMobInterstitialAdsWrapper.isInterstitialReady());
		AdMobInterstitialAdsWrapper.showInterstitialAds();
		settle(200);
		Intent offline = reportOfflineOrCallbacks();
		if (offline == null) {
			AdMobInterstitialAdsWrapper.showOfflineInterstitial();
			offline = shadowOf(game).getNextStartedActivity();
			say("showOfflineInterstitial starts " + offline.getComponent().getShortClassName());
		}
		OfflineAdsActivity screen = Robolectric.buildActivity(OfflineAdsActivity.class, offline).setup().get();
		screen.findViewById(zenlavex.com.libchartboost.R.id.layout_root).performClick();
		say("offline screen: tapping the ad opens " + startedUri(screen));
		screen.findViewById(zenlavex.com.libchartboost.R.id.btnCloseAds).performClick();
		say("offline screen: close finishes it = " + screen.isFinishing());

		say("== AdMob interstitial video");
		AdMobInterstitiaVideoAdsWrapper.showInterstitialAds();
		settle(200);
		reportOfflineOrCallbacks();
		say("isInterstitialReady after the show = " + AdMobInterstitiaVideoAdsWrapper.isInterstitialReady());

		say("== AdMob triggered ad");
		say("isTriggeredAdsReady = " + AdMobTriggeredAdsWrapper.isTriggeredAdsReady());
		AdMobTriggeredAdsWrapper.showTriggeredAds();
		ShadowLooper.idleMainLooper();
		say("shown and closed; reloaded, isTriggeredAdsReady = " + AdMobTriggeredAdsWrapper.isTriggeredAdsReady());

		say("== AdMob rewarded video");
		say("isRewardedVideoLoaded = " + AdMobRewardedVideoWrapper.isRewardedVideoLoaded());
		AdMobRewardedVideoWrapper.showRewardedVideo();
		settle(200);
		say("host callbacks: " + takeCalls());

		say("== AdMob native content ad");
		AdMobNativeAdvancedWrapper.loadNativeAd();
		settle(200);
		for (String field : new String[] {"HEADLINE", "DESCRIPTION", "ACTION_TEXT", "ADVERTISER", "LOGO_URI", "CONTENT_IMAGE_URI"}) {
			java.lang.reflect.Field f = AdMobNativeAdvancedWrapper.class.getDeclaredField(field);
			f.setAccessible(true);
			say(field + " = " + f.get(null));
		}

		say("== Chartboost (device with 2 GB)");
		ChartboostWrapper.showInterstitialID();
		settle(200);
		reportOfflineOrCallbacks();
		setMemory(512L * 1024 * 1024);
		ChartboostWrapper.initWithKey(game, "5f1e2d3c4b5a", "9a8b7c6d5e4f", OFFLINE_ART, OTHER_GAME);
		ChartboostWrapper.showCrossInterstitial();
		say("device with 512 MB:");
		reportOfflineOrCallbacks();

		say("== Firebase analytics");
		FirebaseWrapper.logScreen("MainMenu");
		FirebaseWrapper.logEvent("Level", "Start");
		FirebaseWrapper.addToBundle("mode", "hard");
		FirebaseWrapper.addToBundle("score", 1200);
		FirebaseWrapper.logCustom("level_complete");
		FirebaseWrapper.logCustom("level_again");
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FA")) {
			say("analytics: " + item.msg);
		}

		say("== In-app purchases (the store answers unpaid)");
		say("host: " + takeCalls());
		say("getPrice(coins_100) = '" + IAP.getPrice("coins_100") + "', hasPurchase = " + IAP.hasPurchase("coins_100"));
		IAP.purchase("coins_100");
		settle(100);
		say("purchase(coins_100): toast '" + ShadowToast.getTextOfLatestToast() + "', host " + takeCalls());
		IAP.consumePurchase("remove_ads");
		settle(800);
		say("consumePurchase(remove_ads): host " + takeCalls());
		say("isAppInstalled(cc.madkite.freedom) = " + IAP.isAppInstalled("cc.madkite.freedom"));

		say("== Unity Ads rewarded video");
		say("isRewardedVideoLoaded = " + UnityAdsWrapper.isRewardedVideoLoaded());
		UnityAdsWrapper.showRewardedVideo();
		settle(100);
		UnityAdsWrapper.setVideoPlacementId("video");
		say("host callbacks: " + takeCalls() + "; placement 'video' loaded = " + UnityAdsWrapper.isRewardedVideoLoaded());

		say("== Ad SDK settings");
		VmaxAdReward reward = new VmaxAdReward() {
			@Override
			public void onAdReward(long coins) {
				say("reward listener: " + coins + " coin(s)");
			}
		};
		say("registerVmaxAdRewardListener: " + sdk.registerVmaxAdRewardListener(reward) + ", again: " + sdk.registerVmaxAdRewardListener(reward));
		sdk.initWithRewardedInterstitial(game, "video-spot");
		sdk.setBlockAd(true, game);
		say("setBlockAd(true): " + cacheOnce("banner-spot"));
		sdk.setBlockAd(false, game);
		shadowOf((TelephonyManager) game.getSystemService(Context.TELEPHONY_SERVICE)).setNetworkOperator("40445");
		sdk.setBlockCountries(game, new Vector<CountryNames>(Arrays.asList(CountryNames.INDIA)), CountryAttributes.EXCLUDE, true);
		say("carrier 404 (India), rule EXCLUDE India: " + cacheOnce("banner-spot"));
		sdk.setBlockCountries(game, new Vector<CountryNames>(Arrays.asList(CountryNames.INDIA)), CountryAttributes.INCLUDE, false);
		say("carrier 404 (India), rule INCLUDE India: " + cacheOnce("banner-spot"));
		say("the ad server got: " + server.requests().get(0));

		say("== Ad SDK banner (HTML/MRAID)");
		VmaxBannerWrapperNoAPI.init(game, "banner-spot", OFFLINE_ART, OTHER_GAME, Gravity.BOTTOM);
		VmaxBannerWrapperNoAPI.showBanner();
		settle(500);
		VmaxAdView banner = VmaxBannerWrapperNoAPI.vmaxBannerAdViewNoApi;
		AdWebView web = banner.getChildCount() > 0 ? (AdWebView) banner.getChildAt(0) : null;
		say("served banner: state " + banner.getAdState() + ", view " + shown(banner) + ", offline " + shown(imageButtonAt(3)));
		if (web != null) {
			say("web view holds: " + shadowOf(web).getLastLoadDataWithBaseURL().data);
		}
		say("X-VSERV-STORE saved: " + game.getSharedPreferences("vser_app_preference", Context.MODE_PRIVATE).getString("X-VSERV-STORE", null));

		say("== Ad SDK native ad");
		showNativeAd();

		say("== Ad SDK interstitial video (VAST)");
		VmaxInterstitialVideoWrapper.init(game, "video-spot");
		for (int i = 0; i < 100 && !VmaxInterstitialVideoWrapper.isInterstitialVideoAvailable(); i++) {
			settle(50);
		}
		say("isInterstitialVideoAvailable = " + VmaxInterstitialVideoWrapper.isInterstitialVideoAvailable());
		int before = server.requests().size();
		VmaxInterstitialVideoWrapper.showInterstitialVideo();
		for (int second = 0; second < 10; second++) {
			ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
			Thread.sleep(150);
		}
		settle(300);
		android.app.Dialog player = org.robolectric.shadows.ShadowDialog.getLatestDialog();
		findButton(player.getWindow().getDecorView(), "Close").performClick();
		settle(300);
		say("tracking requests while playing, then the next ad request: " + server.requests().subList(before, server.requests().size()));
		cacheBroken();

		say("== Ad SDK banner again: an empty response, then a stopped server");
		server.serve("banner-spot", "", headers("html"));
		banner.refreshAd();
		settle(400);
		say("empty response: banner state " + banner.getAdState() + ", offline " + shown(imageButtonAt(3)));
		server.close();
		banner.refreshAd();
		settle(600);
		say("stopped server: banner state " + banner.getAdState() + ", offline " + shown(imageButtonAt(3)));

		say("== Ad SDK session count");
		sdk.setShowAdsSessionCount(1, game);
		say("setShowAdsSessionCount(1): " + cacheOnce("banner-spot"));
	}

	void serveAds() throws Exception {
		String base = server.url();
		Map<String, String> html = headers("html");
		html.put("X-VSERV-STORE", "store-42");
		server.serve("banner-spot", "<a href=\"" + base + "click\">Play Space Race</a>", html);
		server.serve("video-spot", "<VAST version=\"2.0\"><Ad id=\"7\"><InLine><AdSystem>example</AdSystem>"
				+ "<Impression>" + base + "track/impression</Impression><Creatives><Creative><Linear>"
				+ "<Duration>00:00:08</Duration><TrackingEvents>"
				+ "<Tracking event=\"start\">" + base + "track/start</Tracking>"
				+ "<Tracking event=\"firstQuartile\">" + base + "track/firstQuartile</Tracking>"
				+ "<Tracking event=\"midpoint\">" + base + "track/midpoint</Tracking>"
				+ "<Tracking event=\"thirdQuartile\">" + base + "track/thirdQuartile</Tracking>"
				+ "<Tracking event=\"complete\">" + base + "track/complete</Tracking></TrackingEvents>"
				+ "<MediaFiles><MediaFile delivery=\"progressive\" type=\"video/mp4\" width=\"640\" height=\"360\">"
				+ base + "video.mp4</MediaFile></MediaFiles></Linear></Creative></Creatives></InLine></Ad></VAST>",
				headers("vast"));
		server.serve("broken-spot", "<VAST version=\"2.0\"><Ad", headers("vast"));
		server.serve("native-spot", "{\"title\":\"Space Race\",\"desc\":\"Race the stars\",\"ctaText\":\"Install\","
				+ "\"imageMain\":\"" + base + "img/main.png\",\"linkUrl\":\"" + base + "store\","
				+ "\"impTrackers\":[\"" + base + "native/impression\"],\"clickTrackers\":[\"" + base + "native/click\"],"
				+ "\"adchoiceActionURL\":\"" + base + "adchoices\"}", headers("native"));
		Bitmap bitmap = Bitmap.createBitmap(64, 40, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(0xFF3366CC);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
		server.serveFile("/img/main.png", png.toByteArray(), "image/png");
		// the device's browser, for the native ad's link
		android.content.pm.ResolveInfo browser = new android.content.pm.ResolveInfo();
		browser.activityInfo = new android.content.pm.ActivityInfo();
		browser.activityInfo.packageName = "com.example.browser";
		browser.activityInfo.name = "Browser";
		shadowOf(org.robolectric.RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(
				new Intent(Intent.ACTION_VIEW, android.net.Uri.parse(base + "store")), browser);
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(base + "video.mp4"), new ShadowMediaPlayer.MediaInfo(8000, 0));
	}

	/**
	 * The app's native layout: a VmaxAdView holding the views tagged for the ad's parts.
	 */
	void showNativeAd() {
		final VmaxAdView nativeView = new VmaxAdView(game, "native-spot", VmaxAdView.UX_BANNER);
		TextView title = new TextView(game);
		title.setTag("NativeTitle");
		nativeView.addView(title, new ViewGroup.LayoutParams(300, 60));
		Button cta = new Button(game);
		cta.setTag("NativeCTA");
		cta.setId(View.generateViewId());
		nativeView.addView(cta, new ViewGroup.LayoutParams(300, 60));
		ImageView image = new ImageView(game);
		image.setTag("NativeImageMain");
		nativeView.addView(image, new ViewGroup.LayoutParams(300, 200));
		((ViewGroup) game.findViewById(android.R.id.content)).addView(nativeView, new FrameLayout.LayoutParams(400, 400));
		nativeView.setAdListener(new Listener("native") {
			@Override
			public void onAdReady(VmaxAdView vmaxAd) {
				super.onAdReady(vmaxAd);
				vmaxAd.showAd();
			}
		});
		nativeView.cacheAd();
		settle(800);
		say("native ad: title '" + title.getText() + "', call to action '" + cta.getText() + "', image loaded " + (image.getDrawable() != null));
		cta.performClick();
		say("click opens " + startedUri(game));
		settle(400);
		List<String> native_ = new ArrayList<String>();
		for (String request : server.requests()) {
			if (request.startsWith("/native/") || request.startsWith("/img/")) {
				native_.add(request);
			}
		}
		say("native requests at the ad server: " + native_);
	}

	void cacheBroken() {
		VmaxAdView broken = new VmaxAdView(game, "broken-spot", VmaxAdView.UX_INTERSTITIAL);
		broken.setAdListener(new Listener("broken VAST"));
		broken.cacheAd();
		settle(400);
	}

	String cacheOnce(String spot) {
		final String[] outcome = {"no answer"};
		VmaxAdView view = new VmaxAdView(game, spot, VmaxAdView.UX_BANNER);
		view.setAdListener(new VmaxAdListener() {
			@Override
			public void onAdReady(VmaxAdView vmaxAd) {
				outcome[0] = "ad ready";
			}

			@Override
			public void onAdError(VmaxAdError error) {
				outcome[0] = "error " + error;
			}

			@Override
			public void onAdClose() {
			}

			@Override
			public void onAdMediaEnd(boolean isVideoAd, long timeWatched) {
			}
		});
		view.cacheAd();
		settle(300);
		return outcome[0];
	}

	/**
	 * Prints what the ad listener hears.
	 */
	static class Listener extends VmaxAdListener {
		final String name;

		Listener(String name) {
			this.name = name;
		}

		@Override
		public void onAdReady(VmaxAdView vmaxAd) {
			say(name + ": onAdReady");
		}

		@Override
		public void onAdError(VmaxAdError error) {
			say(name + ": onAdError " + error);
		}

		@Override
		public void onAdClose() {
			say(name + ": onAdClose");
		}

		@Override
		public void onAdMediaEnd(boolean isVideoAd, long timeWatched) {
			say(name + ": onAdMediaEnd " + timeWatched + " ms");
		}

		@Override
		public void onAdClick() {
			say(name + ": onAdClick");
		}
	}

	Intent reportOfflineOrCallbacks() {
		Intent started = shadowOf(game).getNextStartedActivity();
		if (started != null) {
			say("offline screen started: " + started.getComponent().getShortClassName() + " DRAWABLE="
					+ started.getIntExtra("DRAWABLE", 0) + " PACKAGE=" + started.getStringExtra("PACKAGE"));
		}
		say("host callbacks: " + takeCalls());
		return started;
	}

	static Map<String, String> headers(String markup) {
		Map<String, String> headers = new HashMap<String, String>();
		headers.put("X-VSERV-MARKUP", markup);
		return headers;
	}

	void setMemory(long bytes) {
		ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
		info.totalMem = bytes;
		ActivityManager manager = (ActivityManager) org.robolectric.RuntimeEnvironment.getApplication()
				.getSystemService(Context.ACTIVITY_SERVICE);
		shadowOf(manager).setMemoryInfo(info);
	}

	/**
	 * Lets background requests and Timer threads finish and runs what they posted.
	 */
	static void settle(long millis) {
		long end = System.currentTimeMillis() + millis;
		do {
			ShadowLooper.idleMainLooper();
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				return;
			}
		} while (System.currentTimeMillis() < end);
		ShadowLooper.idleMainLooper();
	}

	static List<String> takeCalls() {
		synchronized (GameHost.calls) {
			List<String> calls = new ArrayList<String>(GameHost.calls);
			GameHost.calls.clear();
			return calls;
		}
	}

	String startedUri(Activity from) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		return intent == null ? "nothing" : String.valueOf(intent.getData());
	}

	View contentChild(Class<?> type) {
		ViewGroup content = game.findViewById(android.R.id.content);
		for (int i = 0; i < content.getChildCount(); i++) {
			if (type.isInstance(content.getChildAt(i))) {
				return content.getChildAt(i);
			}
		}
		return null;
	}

	/**
	 * The wrappers' image buttons in the order they were added: AdMob backdrop and offline banner,
	 * then the ad SDK banner's.
	 */
	View imageButtonAt(int index) {
		ViewGroup content = game.findViewById(android.R.id.content);
		int found = 0;
		for (int i = 0; i < content.getChildCount(); i++) {
			if (content.getChildAt(i) instanceof android.widget.ImageButton && found++ == index) {
				return content.getChildAt(i);
			}
		}
		return null;
	}

	static View findButton(View view, String text) {
		if (view instanceof Button && text.equals(((Button) view).getText().toString())) {
			return view;
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			View found = findButton(((ViewGroup) view).getChildAt(i), text);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	static String shown(View view) {
		return view == null ? "absent" : view.getVisibility() == View.VISIBLE ? "VISIBLE" : "GONE";
	}

	static void say(String line) {
		System.out.println(line);
	}
}
