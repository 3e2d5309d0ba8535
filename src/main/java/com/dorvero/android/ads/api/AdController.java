package com.dorvero.android.ads.api;

import java.util.List;

/**
 * What the VAST parse task and quartile tracker need from the ad that plays the video.
 */
public interface AdController {

	/**
	 * Tracking URLs of the linear for the event; an empty list, never null, when there are none.
	 */
	List<String> getTrackingUrls(String event);

	/**
	 * The ad's impression URLs; the same mutable list on every call.
	 */
	List<String> getImpressionUrls();

	void onImpressionsFired();

	/**
	 * Called from the tracker's thread once playback reaches the skip offset.
	 */
	void onSkipOffsetReached();

	/**
	 * Reports a load or playback error; may be called from any thread.
	 */
	void reportError(String message);
}
