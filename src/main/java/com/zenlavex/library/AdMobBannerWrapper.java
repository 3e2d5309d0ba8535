/*
 * Shows a banner ad over an activity's content and falls back to a local image banner, which opens
 * a store listing, when the network ad does not load. init must run first: it caches the activity
 * and settings in static fields, adds a hidden backdrop and offline image button, and createBanner
 * then adds a hidden AdView. showBanner shows the offline banner and starts a load. The AdView
 * listener swaps in the online banner on success; after a failure it waits 2.5 s and repeats the
 * offline show and reload while isBannerShouldShow stays true. View changes go through
 * runOnUiThread, but the static flags are also read on the retry timer's thread.
 */
package com.zenlavex.library;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.util.Timer;
import java.util.TimerTask;

/**
 * All state is static, so one banner setup exists per process; calling init again adds a new set
 * of views to the given activity and replaces the cached references.
 */
public class AdMobBannerWrapper {

    // Admob
    private static Activity activity;

    private static AdRequest adRequest;

    private static AdView adView;

    /**
     * Drawable resource ID for the offline banner, reapplied each time the offline banner is
     * shown.
     */
    public static int BANNER_OFFLINE;
    /**
     * True while the banner is wanted on screen; it gates the load callbacks and the retry timer,
     * and showOfflineBannerAds does nothing while it is already true.
     */
    public static boolean isBannerShouldShow = false;
    static private boolean isShowingOnlineAds = false;
    private static boolean isUsed = false;
    private static String BANNER_KEY = "";
    private static int BANNER_GRAVITY = Gravity.TOP;
    private static int adHeight = 95;
    private static boolean isPhone = true, isDirectedForKids = false;

    private static ImageButton bannerOffline;
    private static ImageButton bannerBackdrop;
    private static FrameLayout.LayoutParams bannerOfflineParams;
    private static FrameLayout.LayoutParams  bannerBackdropParams;
    /**
     * Read only at show and load time, so setBackdropVisibility changes later shows, not a
     * backdrop that is already visible.
     */
    private static boolean useBackdrop = true;

    /**
     * screenType is a string resource ID; the value "phone" selects AdSize.BANNER, any other value
     * AdSize.LEADERBOARD. It adds views directly, so it must run on the UI thread, and before the
     * show methods, which use the cached views without null checks.
     */
    public static void init(Activity act, int screenType, String key, int offlineBannerID, final String offlinePackageName, int bannerGravity, boolean directedForKids) {


        // check for location permission on Marshmallow and later
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                ContextCompat.checkSelfPermission(act,
                        Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_DENIED) {

            // The request is asynchronous and init does not wait for the answer; the banner is set
            // up whether or not the permission is granted.
            ActivityCompat.requestPermissions(act,
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                    189);
        }

        // Cache data
        activity = act;
        BANNER_KEY = key;
        BANNER_GRAVITY = bannerGravity;
        isDirectedForKids = directedForKids;

        // Banner size
        if (act.getResources().getString(screenType).equals("phone")) {
            isPhone = true;
            adHeight = 95;
        } else {
            isPhone = false;
            adHeight = 108;
        }
        BANNER_OFFLINE = offlineBannerID;

        // Centering layout params
        bannerOfflineParams = new FrameLayout.LayoutParams (FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, 1);
        bannerBackdropParams = new FrameLayout.LayoutParams (FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, 1);
        // Gravity.CENTER's vertical bits are a subset of TOP's and BOTTOM's, so CENTER | TOP gives
        // horizontal centering pinned to the top edge, and CENTER | BOTTOM the same at the bottom.
        bannerOfflineParams.gravity = Gravity.CENTER | bannerGravity;
        bannerBackdropParams.gravity = Gravity.CENTER | bannerGravity;

        // Offline backdrop
        bannerBackdrop = new ImageButton (activity);
        // Semi-transparent black, alpha 150 out of 255, behind the banner.
        bannerBackdrop.setBackgroundColor(Color.argb(150,0,0,0));
        bannerBackdrop.setVisibility(View.GONE);
        bannerBackdrop.invalidate();
        // Added before the offline banner and the AdView so those later-added views stack above it
        // in the content view.
        activity.addContentView(bannerBackdrop, bannerBackdropParams);

        // Offline banner
        bannerOffline = new ImageButton (activity);
        bannerOffline.setBackgroundResource(BANNER_OFFLINE);
        bannerOffline.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap opens the store listing of offlinePackageName through openOtherApp.
                openOtherApp(offlinePackageName);
            }
        });
        activity.addContentView(bannerOffline, bannerOfflineParams);
        bannerOffline.setVisibility(View.GONE);

        // Online banner
        createBanner();
    }

    /**
     * Builds one AdRequest and reuses it for every later load and retry; adView is assigned only
     * when the posted runnable runs.
     */
    private static void createBanner() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (isDirectedForKids) {
					// Both branches register the same five test devices; only the child-directed
					// tag differs.
					adRequest = new AdRequest.Builder()
							.addTestDevice("3F92BB548ED7C9907ADBD48E0D04156B")
							.addTestDevice("04488556B4D9C54E6BCB648EBFBD17F3")
							.addTestDevice("418A2F3DFA19C836BBD58D39CA18986D")
							.addTestDevice("DE9D5B2CA2A4F0DDB40E8FA2768D8250")
							.addTestDevice("27990E5B90E5575BA5C26A0CD88A6B90")
							.tagForChildDirectedTreatment(true)
							.build();
                } else {

                    adRequest = new AdRequest.Builder()
                            .addTestDevice("3F92BB548ED7C9907ADBD48E0D04156B")
                            .addTestDevice("04488556B4D9C54E6BCB648EBFBD17F3")
                            .addTestDevice("418A2F3DFA19C836BBD58D39CA18986D")
                            .addTestDevice("DE9D5B2CA2A4F0DDB40E8FA2768D8250")
                            .addTestDevice("27990E5B90E5575BA5C26A0CD88A6B90")
                            .build();

                }

                adView = new AdView(activity);
                // The size must match isPhone, because the backdrop height later comes from the
                // same AdSize.
                if (isPhone) {
                    adView.setAdSize(AdSize.BANNER);
                } else {
                    adView.setAdSize(AdSize.LEADERBOARD);
                }
                adView.setAdUnitId(BANNER_KEY);
                adView.setAdListener(new AdListener() {
                    @Override
                    public void onAdClosed() {
                        super.onAdClosed();
                    }

                    @Override
                    public void onAdFailedToLoad(int i) {
                        super.onAdFailedToLoad(i);
                        // Retries only while the banner is wanted; a failure after hideBanner
                        // leaves everything hidden.
                        if (isBannerShouldShow) {
                            Timer timer = new Timer ();
                            TimerTask ttask = new TimerTask () {
                                @Override
                                public void run () {
                                    // Checked again because hideBanner may clear the flag during
                                    // the delay. It is cleared first because showOfflineBannerAds
                                    // only proceeds when it is false; that call sets it back to
                                    // true and loads again, which repeats every 2.5 s for as long
                                    // as loads fail.
                                    if (isBannerShouldShow) {
                                        isBannerShouldShow = false;
                                        showOfflineBannerAds();
                                    }
                                }
                            };
                            // The task runs on the Timer's own thread; showOfflineBannerAds moves
                            // the view work onto the UI thread.
                            timer.schedule (ttask, 2500L);
                        }
                    }

                    @Override
                    public void onAdLeftApplication() {
                        super.onAdLeftApplication();
                    }

                    @Override
                    public void onAdOpened() {
                        super.onAdOpened();
                    }

                    @Override
                    public void onAdLoaded() {
                        super.onAdLoaded();

                        // A load that finishes after hideBanner is ignored, so the ad stays
                        // hidden.
                        if (isBannerShouldShow) {
                            hideOfflineBannerAds();
                            showOnlineBannerAds();

                            if (useBackdrop) {
                                if (bannerBackdrop != null) {
                                    // The values computed from nw to bannerWidth are not used in
                                    // this branch. The backdrop height comes from the AdSize below.
                                    float nw = 728;
                                    float nh = 90;

                                    // screen height
                                    DisplayMetrics dm = new DisplayMetrics();
                                    activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
                                    int height = dm.heightPixels;

                                    int onePercent = height/100;
                                    float bannerHeight = onePercent*11;

                                    float perc = bannerHeight/nh;

                                    float bannerWidth = nw*perc;

                                    // Show backdrop
                                    bannerBackdrop.setVisibility(View.VISIBLE);

                                    // store the height of banner space
                                    ViewGroup.LayoutParams params = bannerBackdrop.getLayoutParams();
                                    // The backdrop takes the ad's own pixel height, replacing the
                                    // screen-based height the offline banner used.
                                    if (isPhone) {
                                        params.height = AdSize.BANNER.getHeightInPixels(activity);
                                    } else {
                                        params.height = AdSize.LEADERBOARD.getHeightInPixels(activity);
                                    }
                                    bannerBackdrop.setLayoutParams(params);
                                    bannerBackdrop.invalidate();
                                }
                            }
                        }
                    }
                });

                FrameLayout.LayoutParams  bannerAdLayout = new FrameLayout.LayoutParams  (FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                bannerAdLayout.gravity = Gravity.CENTER | BANNER_GRAVITY;
                // Added last so it draws above the backdrop; it stays GONE until a load succeeds.
                activity.addContentView(adView, bannerAdLayout);

                adView.setVisibility(View.GONE);
                isUsed = false;
            }
        });
    }

	/**
	 * Guarded by the flag, so repeated showBanner calls start only one load until hideBanner or a
	 * failed load clears it.
	 */
	private static void showOfflineBannerAds() {
		if (!isBannerShouldShow) {
			isBannerShouldShow = true;
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// Cleared so showOnlineBannerAds can later make the ad visible again.
					isShowingOnlineAds = false;
					if (bannerOffline != null) {
						bannerOffline.setBackgroundResource(BANNER_OFFLINE);
						bannerOffline.setVisibility(View.VISIBLE);
					}

                    if (useBackdrop) {
                        if (bannerBackdrop != null) {
                            float nw = 728;
                            float nh = 90;

                            // screen height
                            DisplayMetrics dm = new DisplayMetrics();
                            activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
                            int height = dm.heightPixels;

                            // Integer division truncates before the scaling. For example, 1920 px
                            // gives onePercent = 19 and a height of 209 rather than 211.2. Screens
                            // under 100 px tall give a height of 0.
                            int onePercent = height/100;
                            float bannerHeight = onePercent*11;

                            float perc = bannerHeight/nh;

                            // Width keeps the 728:90 ratio of the height: a 1920 px screen gives a
                            // height of 209, a factor of about 2.322 and a width of 1690 px after
                            // the cast.
                            float bannerWidth = nw*perc;

                            // Show backdrop
                            bannerBackdrop.setVisibility(View.VISIBLE);

                            // store the height of banner space
                            ViewGroup.LayoutParams params = bannerBackdrop.getLayoutParams();
                            // The backdrop takes the offline banner's height so it spans the full
                            // width behind it.
                            params.height = (int) bannerHeight;
                            bannerBackdrop.setLayoutParams(params);
                            bannerBackdrop.invalidate();

                            // Set height and width of offline banner
                            bannerOffline.getLayoutParams().height = (int) bannerHeight;
                            bannerOffline.getLayoutParams().width = (int) bannerWidth;

                        }
                    } else {

                        // Without the backdrop only the offline banner is sized; the backdrop
                        // stays hidden.
                        float nw = 728;
                        float nh = 90;

                        // screen height
                        DisplayMetrics dm = new DisplayMetrics();
                        activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
                        int height = dm.heightPixels;

                        int onePercent = height/100;
                        float bannerHeight = onePercent*11;

                        float perc = bannerHeight/nh;

                        float bannerWidth = nw*perc;

                        // Set height and width of offline banner
                        bannerOffline.getLayoutParams().height = (int) bannerHeight;
                        bannerOffline.getLayoutParams().width = (int) bannerWidth;

                    }

					// Loads only after the offline banner is shown; the result arrives in the
					// AdView listener.
					adView.loadAd(adRequest);
				}
			});
		}
	}

	/**
	 * Acts only when the AdView is not already visible, so a later successful load does not repeat
	 * the swap.
	 */
	private static void showOnlineBannerAds() {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// When called from onAdLoaded this runs at once, because runOnUiThread executes
				// immediately on the UI thread.
				if (adView != null) {
					if (adView.getVisibility() != View.VISIBLE) {
						// Hide offline banner if online showed up
						hideOfflineBannerAds();

						// isUsed is reset to false only when createBanner builds a new AdView.
						isShowingOnlineAds = true;
						isUsed = true;
						adView.setVisibility(View.VISIBLE);

						// Already on the UI thread here, so this inner runnable also runs at once,
						// after the AdView is made visible.
						activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
                                if (useBackdrop) {
                                    if (bannerBackdrop != null) {
                                        // store the height of banner space
                                        ViewGroup.LayoutParams params = bannerBackdrop.getLayoutParams();
                                        if (isPhone) {
                                            params.height = AdSize.BANNER.getHeightInPixels(activity);
                                        } else {
                                            params.height = AdSize.LEADERBOARD.getHeightInPixels(activity);
                                        }
                                        bannerBackdrop.setLayoutParams(params);
                                        bannerBackdrop.invalidate();

                                        // Show backdrop
                                        bannerBackdrop.setVisibility(View.VISIBLE);
                                        bannerBackdrop.invalidate();
                                    }
                                }
							}
						});

					}
				}
			}
		});
	}

	/**
	 * Always starts with the offline banner; the online ad replaces it only after a successful
	 * load.
	 */
	private static void showBannerAds() {
	    // Show offline banner first
        showOfflineBannerAds();
	}

    /**
     * Also hides the backdrop; showOnlineBannerAds shows it again after resizing it to the ad's
     * height.
     */
    private static void hideOfflineBannerAds() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Hide offline banner
                if (bannerOffline != null) {
                    bannerOffline.setVisibility(View.GONE);
                }

                if (bannerBackdrop != null) {
                    bannerBackdrop.setVisibility(View.GONE);
                }
            }
        });
    }

	/**
	 * Both flags are cleared at once on the calling thread, so a pending retry task or load
	 * callback sees them before the posted view changes run. The views are hidden only once adView
	 * exists.
	 */
	private static void hideBannerAds() 
	{
		isBannerShouldShow = false;
		isShowingOnlineAds = false;

		activity.runOnUiThread(new Runnable() {
	        @Override
	        public void run() {
	            if (adView != null) {
					adView.setVisibility(View.GONE);
					// Hide offline banner
					if (bannerOffline != null) {
						bannerOffline.setVisibility(View.GONE);
					}
                    if (bannerBackdrop != null) {
                        bannerBackdrop.setVisibility(View.GONE);
                    }
				}
	        }
	    });
	}

    /**
     * Takes effect from the next offline show or successful load onward.
     */
    public static void setBackdropVisibility (final boolean isVisible) {
        useBackdrop = isVisible;
    }

    // Go to playstore other app
	private static void openOtherApp(String appPackageName) {
        // Tries the market: scheme first and falls back to the Play Store web page when no
        // activity handles it.
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
        } catch (ActivityNotFoundException anfe) {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + appPackageName)));
        }
    }

	/**
	 * Does nothing before init has cached an activity.
	 */
	public static void showBanner() 
    {
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    showBannerAds();
                }
            });
        }
	}

	public static void hideBanner()
	{
        if (activity != null) {
            hideBannerAds();
        }
    }

    /**
     * Replaces the gravity chosen in init; the layout params objects are the ones shared with the
     * views, so changing them and calling setLayoutParams moves the banners.
     */
    public static void changeBannerToTop() {
        // Change position
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    if (bannerOfflineParams != null && bannerBackdropParams != null) {
                        bannerOfflineParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;
                        bannerBackdropParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;
                        bannerOffline.setLayoutParams(bannerOfflineParams);
                        bannerBackdrop.setLayoutParams(bannerBackdropParams);
                        bannerOffline.invalidate();
                        bannerBackdrop.invalidate();

                    }

                    if (adView != null) {
                        // Reuses the AdView's current params, so only the gravity changes.
                        FrameLayout.LayoutParams bannerAdLayout = (FrameLayout.LayoutParams) adView.getLayoutParams();
                        bannerAdLayout.gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;
                        adView.setLayoutParams(bannerAdLayout);
                        adView.invalidate();
                    }
                }
            });
        }
    }

    public static void changeBannerToBottom() {
        // Change position
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    if (bannerOfflineParams != null && bannerBackdropParams != null) {
                        bannerOfflineParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
                        bannerBackdropParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
                        bannerOffline.setLayoutParams(bannerOfflineParams);
                        bannerBackdrop.setLayoutParams(bannerBackdropParams);
                        bannerOffline.invalidate();
                        bannerBackdrop.invalidate();
                    }

                    if (adView != null) {
                        FrameLayout.LayoutParams bannerAdLayout = (FrameLayout.LayoutParams) adView.getLayoutParams();
                        bannerAdLayout.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
                        adView.setLayoutParams(bannerAdLayout);
                        adView.invalidate();
                    }
                }
            });
        }
    }

	/**
	 * Forward these from the host activity's onPause and onResume so the AdView pauses and resumes
	 * with it.
	 */
	public static void onPause() 
	{
		if (adView != null) {
      adView.pause();
    }
	}

	public static void onResume()
	{
		if (adView != null) {
			adView.resume();
		}
	}
}
