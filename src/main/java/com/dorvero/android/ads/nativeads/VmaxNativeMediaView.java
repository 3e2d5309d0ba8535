package com.dorvero.android.ads.nativeads;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import com.dorvero.android.ads.network.MetaDataDownloader;
import com.dorvero.android.ads.util.NetUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The video of a native ad. An app puts it in the native ad data under "mediaView"; NativeAdHandler
 * places it in the layout view tagged NativeMediaLayout, starts it, and then pauses and resumes it
 * as the ad leaves and comes back into view. It plays inline only, never fullscreen.
 *
 * The ad's impression trackers are handed to this view. They are requested once the video has
 * started while the ad is in view (or at once by performImpressionTask, on a click); each URL is
 * requested at most once, and URLs handed over after that are requested when they arrive.
 */
public class VmaxNativeMediaView extends RelativeLayout {

	private final String videoUrl;
	private final VideoView videoView;

	/**
	 * impressionList holds URLs not yet requested, and impressionsSent holds every URL already
	 * requested. Both are guarded by this.
	 */
	private final List<String> impressionList = new ArrayList<String>();
	private final Set<String> impressionsSent = new HashSet<String>();
	/**
	 * Once true, URLs handed over later are requested as soon as they arrive.
	 */
	private boolean impressionPerformed = false;

	/**
	 * Volatile, so a flag written on one thread is seen by reads on another.
	 */
	private volatile boolean adInView = false;
	private volatile boolean startVideoFired = false;
	private volatile boolean videoResumed = false;
	private volatile boolean videoPaused = false;
	private volatile boolean videoCompleted = false;

	private String linkUrl;

	public VmaxNativeMediaView(Context context, String videoUrl) {
		super(context);
		this.videoUrl = videoUrl;
		videoView = new VideoView(context);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		params.addRule(RelativeLayout.CENTER_IN_PARENT);
		addView(videoView, params);
		videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				Log.d("vmax", "Native video completed");
				onVideoEnded();
			}
		});
		// Returning true keeps VideoView from showing its own error dialog; a video that cannot
		// play is treated as ended.
		videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				Log.d("vmax", "Native video error what=" + what + " extra=" + extra);
				onVideoEnded();
				return true;
			}
		});
	}

	public void addBodyImpressionToImpressionList(List<String> impressions) {
		if (impressions == null) {
			return;
		}
		boolean sendNow;
		synchronized (this) {
			for (String url : impressions) {
				// Null, blank and repeat URLs, whether still pending or already sent, are dropped.
				if (url != null && !TextUtils.isEmpty(url.trim()) && !impressionList.contains(url)
						&& !impressionsSent.contains(url)) {
					impressionList.add(url);
				}
			}
			// The flag is read under the lock, but the requests run outside it, so network work
			// never holds the lock.
			sendNow = impressionPerformed;
		}
		if (sendNow) {
			performImpressionTask();
		}
	}

	/**
	 * Told that at least half of the ad is in view; the impression goes out if the video has
	 * started.
	 */
	public void sendStatusForAdInView() {
		adInView = true;
		// Either order works: startVideo checks adInView, and this method checks startVideoFired.
		if (startVideoFired) {
			performImpressionTask();
		}
	}

	/**
	 * Requests every impression URL handed over and not yet requested.
	 */
	public void performImpressionTask() {
		List<String> toSend;
		synchronized (this) {
			impressionPerformed = true;
			// The list is copied and cleared under the lock, so two calls never request the same
			// URL.
			toSend = new ArrayList<String>(impressionList);
			impressionList.clear();
			impressionsSent.addAll(toSend);
		}
		for (String url : toSend) {
			Log.d("vmax", "Native video impression = " + url);
			// One request per URL, sent with the app's user agent header.
			new MetaDataDownloader().new UrlRequestTask(0, url.trim(), null, null,
					NetUtils.getUserAgentHeader(getContext()), 0, getContext()).execute();
		}
	}

	/**
	 * Starts playback the first time; later calls do nothing.
	 */
	public void startVideo() {
		if (startVideoFired) {
			return;
		}
		// Marked before playback, so a repeat call during start does nothing.
		startVideoFired = true;
		videoResumed = true;
		videoPaused = false;
		// A missing or blank URL counts as ended at once. The impression still goes out if the ad
		// is in view.
		if (videoUrl != null && !TextUtils.isEmpty(videoUrl.trim())) {
			Log.d("vmax", "Starting native video " + videoUrl);
			videoView.setVideoURI(Uri.parse(videoUrl.trim()));
			videoView.start();
		} else {
			Log.d("vmax", "Native video has no URL");
			onVideoEnded();
		}
		if (adInView) {
			performImpressionTask();
		}
	}

	public void handlePauseVideo() {
		// Before the first start there is nothing to pause, and the paused flag stays false.
		if (!startVideoFired) {
			return;
		}
		// A completed video is not paused again but is still marked paused.
		if (!videoCompleted) {
			videoView.pause();
		}
		videoPaused = true;
		videoResumed = false;
	}

	public void handleResumeVideo() {
		// A video that was never started or has ended is left as it is, so resume never restarts
		// an ended video.
		if (!startVideoFired || videoCompleted) {
			return;
		}
		videoView.start();
		videoResumed = true;
		videoPaused = false;
	}

	private void onVideoEnded() {
		// Set on completion, on error and on a missing URL. Nothing clears it.
		videoCompleted = true;
		videoResumed = false;
	}

	public boolean isStartVideoFired() {
		return startVideoFired;
	}

	public boolean isVideoAlreadyResumed() {
		return videoResumed;
	}

	public boolean isVideoAlreadyPaused() {
		return videoPaused;
	}

	public boolean isVideoCompleted() {
		return videoCompleted;
	}

	/**
	 * Always false: this view plays the video inline only.
	 */
	public boolean isNativeFullscreen() {
		return false;
	}

	/**
	 * The ad's click-through URL, as NativeAdHandler chose it.
	 */
	public void setLinkURL(String linkUrl) {
		this.linkUrl = linkUrl;
	}

	public String getLinkURL() {
		return linkUrl;
	}
}
