/*
 * Shows one banner slot over the activity's content: an online VmaxAdView when one is loaded,
 * otherwise a local image that opens a store page, drawn over a translucent backdrop. init adds
 * the offline image and backdrop views and starts a one-second timer. showBanner creates and
 * caches the online view on first use, then showOfflineBannerAds picks online or offline. Ad
 * listener callbacks and the timer switch between the two. The static flags isBannerShouldShow and
 * isShowingOnlineAds record whether a banner is wanted and which kind is up. View work is posted
 * to the UI thread because the timer runs on its own thread.
 */
package com.zenlavex.library;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import com.dorvero.android.ads.api.VmaxAdView;
import com.dorvero.android.ads.common.VmaxAdListener;
import com.dorvero.android.ads.exception.VmaxAdError;

import java.util.Timer;
import java.util.TimerTask;

public class VmaxBannerWrapperNoAPI {

    private static Activity activity;
    private static FrameLayout.LayoutParams bannerOfflineParams;
    private static FrameLayout.LayoutParams bannerBackdropParams;
    private static FrameLayout.LayoutParams bannerOnlineParams;
    /**
     * Stays null until the first showBanner calls createBanner, and the other methods check for
     * that.
     */
    public static VmaxAdView vmaxBannerAdViewNoApi = null;
    /**
     * True while the caller wants a banner on screen; set by showOfflineBannerAds, cleared by
     * hideBannerAds, and read by the listener and the timer to decide whether to show again or
     * hide.
     */
    public static boolean isBannerShouldShow = false;

    private static ImageButton bannerBackdrop;
    private static ImageButton bannerOffline;
    /**
     * True once the online view has been made visible; while set, the timer keeps the offline
     * image hidden and the backdrop sized to the online ad.
     */
    private static boolean isShowingOnlineAds = false;
    private static boolean isUsed = false;
    private static String BANNER_KEY = "";
    /**
     * Vertical edge combined with Gravity.CENTER for the banner views; changed by init and by
     * changeBannerToTop or changeBannerToBottom, and reapplied by the timer.
     */
    private static int BANNER_GRAVITY = Gravity.TOP;

    /**
     * Drawable resource id drawn as the offline banner; init copies the given id here and into
     * offlineID.
     */
    public static int BANNER_OFFLINE;
    /**
     * Must run before the other public calls, since they use the activity and the views made here;
     * calling it again adds another pair of views and starts another timer.
     */
    public static void init(Activity act, String key, int offlineBannerID, final String offlinePackageName, int bannerGravity)
    {
        activity = act;
        BANNER_KEY = key;
        BANNER_GRAVITY = bannerGravity;
        offlineID = offlineBannerID;
        BANNER_OFFLINE = offlineID;

        bannerOfflineParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.CENTER_HORIZONTAL);

        bannerBackdropParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.CENTER_HORIZONTAL );

        // Gravity.CENTER supplies the horizontal centring, and its vertical-centre bit is already
        // part of TOP and BOTTOM, so CENTER | TOP has the same bits as CENTER_HORIZONTAL | TOP.
        bannerOfflineParams.gravity = Gravity.CENTER | bannerGravity;
        bannerBackdropParams.gravity = Gravity.CENTER | bannerGravity;

        bannerBackdrop = new ImageButton(activity);
        // Alpha 150 of 255 gives a semi-transparent black strip behind the banner.
        bannerBackdrop.setBackgroundColor(Color.argb(150, 0, 0, 0));
        bannerBackdrop.setVisibility(View.GONE);
        bannerBackdrop.invalidate();
        // The backdrop is added before the offline image, so the image is drawn above it in the
        // content frame.
        activity.addContentView(bannerBackdrop, bannerBackdropParams);

        bannerOffline = new ImageButton(activity);
        bannerOffline.setBackgroundResource(BANNER_OFFLINE);
        bannerOffline.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        openOtherApp(offlinePackageName);
                    }
                });

        activity.addContentView(bannerOffline, bannerOfflineParams);
        bannerOffline.setVisibility(View.GONE);

        TimerTask ttask  = new TimerTask()
        {
            @Override
            public void run()
            {
                quickFixScheduler();
            }
        };

        // Runs quickFixScheduler every second on the Timer's own background thread, starting one
        // second after init; nothing here cancels it.
        Timer timer = new Timer();
        timer.schedule(ttask,1000, 1000);

    }

    /**
     * Builds the online banner view, adds it to the content hidden, wires its listener and starts
     * loading with cacheAd; it only becomes visible through showOnlineBannerAds.
     */
    private static void createBanner() {

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                vmaxBannerAdViewNoApi = new VmaxAdView(activity, BANNER_KEY, VmaxAdView.UX_BANNER);
                FrameLayout.LayoutParams bannerAdLayout = new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
                bannerAdLayout.gravity = Gravity.CENTER | BANNER_GRAVITY;
                activity.addContentView(vmaxBannerAdViewNoApi, bannerAdLayout);

                vmaxBannerAdViewNoApi.setVisibility(View.GONE);
                vmaxBannerAdViewNoApi.setAdListener(new VmaxAdListener() {
                    @Override
                    public void onAdError(VmaxAdError error) {
                        // A failed load falls back to the offline image, but only while a banner
                        // is wanted.
                        if (isBannerShouldShow)
                            showOfflineBannerAds();
                    }

                    @Override
                    public void onAdClose() {

                    }

                    @Override
                    public void onAdMediaEnd(boolean isVideoAd, long duration) {

                    }

                    @Override
                    public void onAdRefresh() {
                        super.onAdRefresh();

                        // hideBanner clears isBannerShouldShow, and showOfflineBannerAds sets it
                        // again, so on refresh a wanted banner stays wanted and a hidden one
                        // stays hidden.
                        if (isBannerShouldShow) {
                            hideBanner();
                            showOfflineBannerAds();
                        }
                    }

                    @Override
                    public void onAdView(int index) {
                        super.onAdView(index);

                        if (isBannerShouldShow && !isShowingOnlineAds) {
                        }
                    }

                    @Override
                    public void onAdReady(VmaxAdView vmaxAd) {
                        // When a load finishes while the offline image is up, hideBanner then
                        // showBanner swaps in the online ad. hideBanner clears the flags, and
                        // showBanner reaches showOfflineBannerAds, which now sees STATE_AD_READY
                        // and calls showOnlineBannerAds.
                        if (isBannerShouldShow && !isShowingOnlineAds) {
                            hideBanner();
                            showBanner();
                        }
                    }
                });


                vmaxBannerAdViewNoApi.cacheAd();

                isUsed = false;
            }
        });
    }

    /**
     * Marks the banner as wanted, then on the UI thread shows the online ad if it is ready or
     * started, or else the offline image over a backdrop sized from the screen height.
     */
    private static void showOfflineBannerAds() {
        isBannerShouldShow = true;

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (vmaxBannerAdViewNoApi != null && (vmaxBannerAdViewNoApi.getAdState() == VmaxAdView.AdState.STATE_AD_READY || vmaxBannerAdViewNoApi.getAdState() == VmaxAdView.AdState.STATE_AD_STARTED)) {
                    hideOfflineBannerAds();
                    showOnlineBannerAds();
                } else {
                    // Recorded as offline, so a later onAdReady will swap in the online ad.
                    isShowingOnlineAds = false;
                    if (bannerOffline != null) {
                        bannerOffline.setBackgroundResource(BANNER_OFFLINE);
                        bannerOffline.setVisibility(View.VISIBLE);
                    }
                    if (bannerBackdrop != null) {
                        // nh and nw set the aspect ratio the offline image keeps when it is scaled
                        // to the computed height.
                        int nh = 90;
                        int nw = 728;

                        DisplayMetrics dm = new DisplayMetrics();
                        activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
                        int height = dm.heightPixels;
                        // The height is 11 percent of the screen, with the one-percent step
                        // truncated by integer division. For a 1920 px tall screen, 1920/100 = 19
                        // and bannerHeight = 209. Then perc = 209/90 ≈ 2.32 and bannerWidth = 728
                        // × 2.32 ≈ 1690, so the image is set to 209 by 1690.
                        float onePercent = height/100;
                        float bannerHeight = onePercent*11;
                        float perc = bannerHeight/nh;
                        float bannerWidth = nw*perc;

                        bannerBackdrop.setVisibility(View.VISIBLE);
                        ViewGroup.LayoutParams params = bannerBackdrop.getLayoutParams();
                        params.height = (int)bannerHeight;
                        bannerBackdrop.setLayoutParams(params);
                        bannerBackdrop.invalidate();

                        /** offline banner fitting*/
                        bannerOffline.getLayoutParams().height = (int)bannerHeight;
                        bannerOffline.getLayoutParams().width = (int)bannerWidth;
                    }
                }
            }
        });
    }

    /**
     * Shows the cached online ad only if the view is still hidden and its state is ready or
     * started, so repeat calls while it is visible do nothing.
     */
    private static void showOnlineBannerAds() {
        activity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                if (vmaxBannerAdViewNoApi != null && vmaxBannerAdViewNoApi.getVisibility() != View.VISIBLE
                        && (vmaxBannerAdViewNoApi.getAdState() == VmaxAdView.AdState.STATE_AD_READY || vmaxBannerAdViewNoApi.getAdState() == VmaxAdView.AdState.STATE_AD_STARTED)) {
                    isShowingOnlineAds = true;
                    isUsed = true;
                    vmaxBannerAdViewNoApi.showAd();
                    vmaxBannerAdViewNoApi.setVisibility(View.VISIBLE);

                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (bannerBackdrop != null) {
                                checkBackdrop();
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * Sizes the backdrop to the online view's current height while a banner is wanted. A view that
     * has not been laid out reports height 0, so another attempt is scheduled on a new one-shot
     * Timer. Retries stop once the height reaches 5 or the banner is no longer wanted.
     */
    private static void checkBackdrop() {
        if (isBannerShouldShow) {


            activity.runOnUiThread(new Runnable() {
                public void run() {
                    if (bannerBackdrop != null) {
                        bannerBackdrop.setVisibility(View.GONE);
                        bannerBackdrop.setVisibility(View.VISIBLE);

                        ViewGroup.LayoutParams params = bannerBackdrop.getLayoutParams();
                        if (vmaxBannerAdViewNoApi != null) {
                            params.height = vmaxBannerAdViewNoApi.getHeight();
                        }
                        bannerBackdrop.setLayoutParams(params);
                        bannerBackdrop.invalidate();
                        bannerBackdrop.setVisibility(View.GONE);
                        bannerBackdrop.setVisibility(View.VISIBLE);
                    }
                }
            });

            // retry until the online banner has been laid out with a real height
            if (bannerBackdrop.getLayoutParams().height < 5)
            {
                TimerTask ttask  = new TimerTask()
                {
                    public void run()
                    {
                        checkBackdrop();
                    }
                };

                Timer timer = new Timer();
                timer.schedule(ttask, 1000);
            }
        }
    }

    /**
     * Runs every second from init's timer and re-asserts layout state. It reapplies BANNER_GRAVITY
     * to the three views' params. While online, it keeps the offline image hidden and the backdrop
     * matched to the online ad's height. It hides everything if the online view is visible though
     * no banner is wanted.
     */
    private static void quickFixScheduler()
    {
        activity.runOnUiThread(new Runnable() {
            public void run() {
                if (bannerOffline != null) {
                    bannerOfflineParams.gravity = Gravity.CENTER | BANNER_GRAVITY;
                }

                if (bannerBackdrop != null) {
                    bannerBackdropParams.gravity = Gravity.CENTER | BANNER_GRAVITY;
                }

                if (vmaxBannerAdViewNoApi != null) {
                    // The cast relies on createBanner having added this view with
                    // FrameLayout.LayoutParams.
                    FrameLayout.LayoutParams bannerAdLayout = (FrameLayout.LayoutParams) vmaxBannerAdViewNoApi.getLayoutParams();
                    bannerAdLayout.gravity = Gravity.CENTER | BANNER_GRAVITY;
                }

                if (isShowingOnlineAds) {
                    if (bannerOffline != null) {
                        bannerOffline.setVisibility(View.GONE);
                    }
                    if (bannerBackdrop != null) {
                        bannerBackdrop.setVisibility(View.GONE);
                        bannerBackdrop.setVisibility(View.VISIBLE);

                        ViewGroup.LayoutParams params = bannerBackdrop.getLayoutParams();
                        if (vmaxBannerAdViewNoApi != null) {
                            params.height = vmaxBannerAdViewNoApi.getHeight();
                        }
                        bannerBackdrop.setLayoutParams(params);
                        bannerBackdrop.invalidate();
                        bannerBackdrop.setVisibility(View.GONE);
                        bannerBackdrop.setVisibility(View.VISIBLE);
                    }
                }

                // A visible online view with no banner wanted is hidden here within about a
                // second.
                if (isBannerShouldShow == false)
                {
                    if (vmaxBannerAdViewNoApi != null && vmaxBannerAdViewNoApi.getVisibility() == View.VISIBLE)
                    {
                        isShowingOnlineAds = false;
                        hideBannerAds();
                    }
                }
            }
        });
    }

    /**
     * Does nothing until init has stored an activity.
     */
    private static void showBannerAds() {
        if (activity != null) {
            showOfflineBannerAds();
        }
    }

    /**
     * Hides only the offline image and backdrop and leaves both flags for the caller to set.
     */
    private static void hideOfflineBannerAds() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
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
     * Both flags are cleared at once, before the UI work runs, so listener callbacks and the timer
     * treat the banner as unwanted from this point.
     */
    private static void hideBannerAds() {
        if (activity != null) {
            isBannerShouldShow = false;
            isShowingOnlineAds = false;
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (vmaxBannerAdViewNoApi != null) {
                        vmaxBannerAdViewNoApi.setVisibility(View.GONE);
                    }
                    if (bannerOffline != null) {
                        bannerOffline.setVisibility(View.GONE);
                    }
                    if (bannerBackdrop != null) {
                        bannerBackdrop.setVisibility(View.GONE);
                    }
                }
            });
        }
    }

    /**
     * Opens the package's page in a store app through a market URI, and falls back to the web
     * store page when no activity can handle that URI.
     */
    private static void openOtherApp(String appPackageName) {
        if (activity != null) {
            try {
                activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
            } catch (ActivityNotFoundException anfe) {
                activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + appPackageName)));
            }
        }
    }


    public static int offlineEN;
    public static int offlineID;

    public static void setDataEN(int bannerIDEN)
    {
        offlineEN = bannerIDEN;
    }

    /**
     * The online view is created on the first call only; each call then goes through
     * showOfflineBannerAds to choose online or offline.
     */
    public static void showBanner()
    {
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    if (vmaxBannerAdViewNoApi == null)
                    {
                        // createBanner posts its own runnable, and called from the UI thread that
                        // runnable runs at once, so the view exists before showBannerAds checks
                        // it.
                        createBanner();
                    }

                    showBannerAds();

                }
            });
        }
    }

    /**
     * Hides all three views and clears both flags; the online view is kept, so a later showBanner
     * reuses it.
     */
    public static void hideBanner()
    {
        if (activity != null) {
            hideBannerAds();
        }
    }

    /**
     * Moves the views to the top now and sets BANNER_GRAVITY, so the timer keeps them there.
     */
    public static void changeBannerToTop()
    {
        BANNER_GRAVITY  = Gravity.TOP;

        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (bannerOfflineParams != null && bannerBackdropParams != null) {
                        bannerOfflineParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;
                        bannerBackdropParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;

                        // Params are passed back through setLayoutParams so the gravity change
                        // causes a new layout.
                        bannerOffline.setLayoutParams(bannerOfflineParams);
                        bannerOffline.invalidate();

                        bannerBackdrop.setLayoutParams(bannerBackdropParams);
                        bannerBackdrop.invalidate();
                    }

                    if (vmaxBannerAdViewNoApi != null) {
                        FrameLayout.LayoutParams bannerAdLayout = (FrameLayout.LayoutParams) vmaxBannerAdViewNoApi.getLayoutParams();

                        bannerAdLayout.gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;

                        vmaxBannerAdViewNoApi.setLayoutParams(bannerAdLayout);
                        vmaxBannerAdViewNoApi.invalidate();
                    }
                }
            });
        }
    }


    /**
     * Same steps as changeBannerToTop, for the bottom edge.
     */
    public static void changeBannerToBottom()
    {
        BANNER_GRAVITY  = Gravity.BOTTOM;

        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (bannerOfflineParams != null && bannerBackdropParams != null) {
                        bannerOfflineParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
                        bannerBackdropParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;

                        bannerOffline.setLayoutParams(bannerOfflineParams);
                        bannerOffline.invalidate();

                        bannerBackdrop.setLayoutParams(bannerBackdropParams);
                        bannerBackdrop.invalidate();
                    }

                    if (vmaxBannerAdViewNoApi != null) {
                        FrameLayout.LayoutParams bannerAdLayout = (FrameLayout.LayoutParams) vmaxBannerAdViewNoApi.getLayoutParams();

                        bannerAdLayout.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;

                        vmaxBannerAdViewNoApi.setLayoutParams(bannerAdLayout);
                        vmaxBannerAdViewNoApi.invalidate();
                    }
                }
            });
        }
    }
}
