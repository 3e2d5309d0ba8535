package com.dorvero.android.ads.api;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;

import com.dorvero.android.ads.common.BaseAd;
import com.dorvero.android.ads.common.listener.VastResultListener;
import com.dorvero.android.ads.common.vast.QuartileTracker;
import com.dorvero.android.ads.common.vast.VastParseTask;
import com.dorvero.android.ads.common.vast.VideoPositionProvider;
import com.dorvero.android.ads.common.vast.model.Ad;
import com.dorvero.android.ads.common.vast.model.Creative;
import com.dorvero.android.ads.common.vast.model.Linear;
import com.dorvero.android.ads.common.vast.model.MediaFile;
import com.dorvero.android.ads.common.vast.model.Tracking;
import com.dorvero.android.ads.common.vast.model.Vast;
import com.dorvero.android.ads.exception.VmaxAdError;
import com.dorvero.android.ads.tracking.EventTracker;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * A VAST video ad: parses the markup, then plays the first inline linear media file full screen
 * and fires its tracking events. A close button shows once the skip offset (response header
 * X-VSERV-SKIP-OFFSET, whole seconds) is reached or the video completes.
 */
public class VastAd extends BaseAd implements VastResultListener, AdController {

	public static final String SKIP_OFFSET_HEADER = "X-VSERV-SKIP-OFFSET";

	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private final AtomicBoolean errorReported = new AtomicBoolean(false);
	private final Object playerLock = new Object();

	private String mediaUrl;
	private final Map<String, List<String>> trackingUrls = new HashMap<String, List<String>>();
	private final List<String> impressionUrls = new ArrayList<String>();

	private boolean shown;
	private boolean completed;
	private MediaPlayer player;
	private int lastPosition;
	private QuartileTracker tracker;
	private Dialog dialog;
	private Button closeButton;

	public VastAd() {
	}

	public void load(String markup, Map<String, String> headers, BaseAd.AdListener callback, VmaxAdView adView) {
		this.markup = markup;
		this.headers = headers;
		this.callback = callback;
		this.adView = adView;
		new VastParseTask(this, headers).execute(markup);
	}

	@Override
	public void onVastParsed(Vast vast, Map<String, String> params) {
		Linear linear = null;
		Ad chosen = null;
		if (vast != null && vast.ads != null) {
			for (Ad ad : vast.ads) {
				linear = playableLinear(ad);
				if (linear != null) {
					chosen = ad;
					break;
				}
			}
		}
		if (chosen == null) {
			reportError(vast == null ? "Error in parsing Vast Ad" : "No playable linear ad in Vast");
			return;
		}
		for (MediaFile file : linear.mediaFiles) {
			if (!isBlank(file.url)) {
				mediaUrl = file.url.trim();
				break;
			}
		}
		if (linear.trackingEvents != null) {
			for (Tracking tracking : linear.trackingEvents) {
				if (tracking.event == null || isBlank(tracking.url)) {
					continue;
				}
				List<String> urls = trackingUrls.get(tracking.event);
				if (urls == null) {
					urls = new ArrayList<String>();
					trackingUrls.put(tracking.event, urls);
				}
				urls.add(tracking.url.trim());
			}
		}
		if (chosen.inline.impressions != null) {
			for (String url : chosen.inline.impressions) {
				if (!isBlank(url)) {
					impressionUrls.add(url.trim());
				}
			}
		}
		if (callback != null) {
			callback.onAdLoaded(markup);
		}
	}

	/**
	 * The first Linear of an inline ad that has a media file URL, or null.
	 */
	private static Linear playableLinear(Ad ad) {
		if (ad.inline == null || ad.inline.creatives == null) {
			return null;
		}
		for (Creative creative : ad.inline.creatives) {
			Linear linear = creative.linear;
			if (linear == null || linear.mediaFiles == null) {
				continue;
			}
			for (MediaFile file : linear.mediaFiles) {
				if (!isBlank(file.url)) {
					return linear;
				}
			}
		}
		return null;
	}

	private static boolean isBlank(String s) {
		return s == null || s.trim().isEmpty();
	}

	@Override
	public List<String> getTrackingUrls(String event) {
		List<String> urls = trackingUrls.get(event);
		return urls == null ? new ArrayList<String>() : new ArrayList<String>(urls);
	}

	@Override
	public List<String> getImpressionUrls() {
		return impressionUrls;
	}

	@Override
	public void onImpressionsFired() {
		Log.d("vmax", "VAST impressions fired");
	}

	@Override
	public void onSkipOffsetReached() {
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				showCloseButton();
			}
		});
	}

	/**
	 * Reports the error once per ad to the view, on the main thread (the parse task calls this
	 * from its own thread and then hands a null Vast to onVastParsed).
	 */
	@Override
	public void reportError(final String message) {
		if (!errorReported.compareAndSet(false, true)) {
			return;
		}
		Log.e("vmax", "VAST error: " + message);
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				VmaxAdError error = VmaxAdError.getErrorList().get("1001");
				error.setErrorDescription(message);
				if (adView != null) {
					adView.onAdError(error);
				}
			}
		});
	}

	/**
	 * Plays the media file full screen through adView.openFullScreen; only the first call shows.
	 */
	@Override
	public void show() {
		if (mediaUrl == null || shown || adView == null) {
			return;
		}
		shown = true;
		Context context = adView.getContext();

		FrameLayout content = new FrameLayout(context);
		content.setBackgroundColor(Color.BLACK);
		SurfaceView surface = new SurfaceView(context);
		content.addView(surface, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER));
		closeButton = new Button(context);
		closeButton.setText("Close");
		closeButton.setVisibility(View.GONE);
		closeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				close();
			}
		});
		content.addView(closeButton, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));
		// Dismissing the dialog another way (back key) detaches the content: stop playback then.
		content.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
			@Override
			public void onViewAttachedToWindow(View v) {
			}

			@Override
			public void onViewDetachedFromWindow(View v) {
				stopPlayback();
			}
		});

		final MediaPlayer mp = new MediaPlayer();
		player = mp;
		surface.getHolder().addCallback(new SurfaceHolder.Callback() {
			@Override
			public void surfaceCreated(SurfaceHolder holder) {
				if (player == mp) {
					mp.setDisplay(holder);
				}
			}

			@Override
			public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
			}

			@Override
			public void surfaceDestroyed(SurfaceHolder holder) {
			}
		});
		mp.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer p) {
				if (player != mp) {
					return;
				}
				mp.start();
				startTracker();
			}
		});
		mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer p) {
				onVideoComplete(p);
			}
		});
		mp.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			@Override
			public boolean onError(MediaPlayer p, int what, int extra) {
				if (player != mp) {
					return true;
				}
				stopPlayback();
				showCloseButton();
				reportError("Video playback error " + what + "/" + extra);
				return true;
			}
		});
		try {
			mp.setDataSource(mediaUrl);
			mp.prepareAsync();
		} catch (Exception e) {
			stopPlayback();
			reportError("Cannot play video: " + e);
			return;
		}
		dialog = adView.openFullScreen(content);
	}

	private void startTracker() {
		VideoPositionProvider provider = new VideoPositionProvider() {
			@Override
			public int fetchCurrentPosition() {
				synchronized (playerLock) {
					if (player != null) {
						lastPosition = player.getCurrentPosition();
					}
					return lastPosition;
				}
			}

			@Override
			public int fetchVideoDuration() {
				synchronized (playerLock) {
					return player == null ? 0 : player.getDuration();
				}
			}
		};
		boolean creativeViewEnabled = !getTrackingUrls("creativeView").isEmpty();
		tracker = new QuartileTracker(provider, creativeViewEnabled);
		tracker.execute(this, skipOffset());
	}

	/**
	 * Whole seconds from the X-VSERV-SKIP-OFFSET response header, or -1 when absent or invalid.
	 */
	private int skipOffset() {
		if (headers == null) {
			return -1;
		}
		for (Map.Entry<String, String> header : headers.entrySet()) {
			if (SKIP_OFFSET_HEADER.equalsIgnoreCase(header.getKey()) && header.getValue() != null) {
				try {
					return Integer.parseInt(header.getValue().trim());
				} catch (NumberFormatException e) {
					return -1;
				}
			}
		}
		return -1;
	}

	private void onVideoComplete(MediaPlayer p) {
		if (completed || p != player) {
			return;
		}
		completed = true;
		new EventTracker().fireTrackingUrls(getTrackingUrls("complete"));
		adView.onAdMediaEnd(true, p.getCurrentPosition());
		showCloseButton();
	}

	private void showCloseButton() {
		if (closeButton != null) {
			closeButton.setVisibility(View.VISIBLE);
		}
	}

	private void close() {
		stopPlayback();
		if (dialog != null) {
			Dialog d = dialog;
			dialog = null;
			d.dismiss();
		}
	}

	/**
	 * Stops the tracker and releases the player; safe to call more than once.
	 */
	private void stopPlayback() {
		if (tracker != null) {
			tracker.cancel(true);
			tracker = null;
		}
		MediaPlayer mp;
		synchronized (playerLock) {
			mp = player;
			player = null;
		}
		if (mp != null) {
			// release also stops playback, in any state
			mp.release();
		}
	}

	@Override
	public void release() {
		stopPlayback();
	}
}
