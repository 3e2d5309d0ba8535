/*
 * Polls a VideoPositionProvider in a loop, called through doInBackground, and fires VAST tracking
 * URLs as playback passes start, creative view and the quartile points, and notifies the
 * controller when the skip offset is reached. trackPlayback stores the AdController from its
 * arguments; fireEvent and firePendingImpressions read tracking and impression URLs from it and
 * hand them to an EventTracker. Local flags make each milestone fire at most once, and the loop
 * ends on cancellation or right after the third-quartile event.
 */
package com.dorvero.android.ads.common.vast;

import android.util.Log;

import com.dorvero.android.ads.api.AdController;
import com.dorvero.android.ads.tracking.EventTracker;
import com.dorvero.android.ads.util.AsyncTask;

import java.util.List;

public class QuartileTracker extends AsyncTask {

	VideoPositionProvider progressSource;
	/**
	 * When true, impressions fire at 2 seconds of playback; when false, they fire together with
	 * the start event.
	 */
	boolean creativeViewEnabled;
	/**
	 * Set at the start of trackPlayback; both firing methods read it, so they must not run before
	 * that.
	 */
	AdController listener ;

	public QuartileTracker(VideoPositionProvider videoProgressSource,
			boolean creativeView) {
		progressSource = videoProgressSource;
		creativeViewEnabled = creativeView;
	}

	/**
	 * Fires the tracking URLs registered for the given event name. For start without creative
	 * view, the creativeView URLs are appended to the controller's impression list and that whole
	 * list is fired as impressions.
	 */
	private void fireEvent(String attribute) {
		EventTracker tracker = new EventTracker();
		List<String> trackingList = listener.getTrackingUrls(attribute);

		for (int i = 0; i < trackingList.size(); i++) {
			Log.d("vmax", "Firing VAST Event: " + attribute + " VAST url=" + trackingList.get(i));
		}

		tracker.fireTrackingUrls(trackingList);

		//fire pending impressions on start event when creative view is not enabled
		if (!creativeViewEnabled && attribute.equals("start")) {
			List<String> creativeViewList = listener.getTrackingUrls("creativeView");
			if(creativeViewList!=null && creativeViewList.size()>0){
				listener.getImpressionUrls().addAll(creativeViewList);
			}
			for (int i = 0; i < listener.getImpressionUrls().size(); i++) {
				Log.d("vmax", "Firing VAST Event: event= Impression VAST url=" + listener.getImpressionUrls().get(i));
			}
			tracker.fireImpressionUrls(listener.getImpressionUrls());
		}
	}

	/**
	 * Merges the creativeView tracking URLs into the impression list, fires the list, empties it
	 * and calls onImpressionsFired on the controller.
	 */
	private void firePendingImpressions() {
		EventTracker tracker = new EventTracker();
		List<String> creativeViewList = listener.getTrackingUrls("creativeView");
		if(creativeViewList!=null && creativeViewList.size()>0){
			listener.getImpressionUrls().addAll(creativeViewList);
		}
		for (int i = 0; i < listener.getImpressionUrls().size(); i++) {
			Log.d("vmax", "Firing VAST Event: Impression VAST url=" + listener.getImpressionUrls().get(i));
		}

		tracker.fireImpressionUrls(listener.getImpressionUrls());
		listener.getImpressionUrls().clear();

		if (listener != null) {
			listener.onImpressionsFired();
		}

	}

	@Override
	protected Object doInBackground(Object... params) {

		return trackPlayback(params);
	}

	protected String trackPlayback(Object... params) {

		// params[0] must be the AdController and params[1] the skip offset in seconds, whose
		// string form must parse as an int; -1 turns skip notification off.
		listener = (AdController)params[0];
		int skipOffset = Integer.parseInt(params[1].toString());
		float videoTime = progressSource.fetchVideoDuration() / 1000.0F;
		boolean isStartFired = false;
		boolean isCreativeViewed = false;
		boolean isFirstQuartileFired = false;
		boolean isMidPointFired = false;
		boolean isSkipOffsetFired = false;

		while (true) {

			if (isCancelled()) {
				break;
			}

			float elapsedTime = (float) (progressSource.fetchCurrentPosition() / 1000.0);
			// Example: a duration of 20000 ms gives videoTime 20.0; at position 5500 ms
			// elapsedTime is 5.5, the percentage 27 and the whole second 5.
			int currentEventPercentage = (int) ((elapsedTime / videoTime) * 100);
			int currentPositionInSec = (int)elapsedTime;

			// notify start event

			if (currentPositionInSec >= 1 && !isStartFired) {
				fireEvent("start");
				isStartFired = true;

			}
			// notify creative view at 2 secs when it is enabled
			if (creativeViewEnabled && currentPositionInSec >= 2 && !isCreativeViewed) {
				// fire pending impressions , now!
				firePendingImpressions();
				isCreativeViewed = true;
			}

			if (elapsedTime>=skipOffset && skipOffset != -1 && !isSkipOffsetFired && listener != null) {
                listener.onSkipOffsetReached();
                isSkipOffsetFired = true;
            }

			// At exactly 50 this first branch is taken, so midpoint fires from 51; likewise 75
			// falls in the midpoint branch and the third quartile fires from 76.
			if (currentEventPercentage >= 25 && currentEventPercentage <= 50) {
				if (!isFirstQuartileFired) {

					Log.d("vmax","Firing VAST Event: event= " + "FirstQuartile " );
					fireEvent("firstQuartile");
					Log.d("vmax", "ELAPSED QUATER NOTIFIED " + currentEventPercentage);

					isFirstQuartileFired = true;
				}
			} else if (currentEventPercentage >= 50
					&& currentEventPercentage <= 75) {
				if (!isMidPointFired) {

					Log.d("vmax","Firing VAST Event: event= " + "MidQuartile " );
					fireEvent("midpoint");
					Log.d("vmax", "ELAPSED MID POINT NOTIFIED "
							+ currentEventPercentage);
					isMidPointFired = true;
				}
			} else if (currentEventPercentage >= 75
					&& currentEventPercentage <= 100) {

				Log.d("vmax","Firing VAST Event: event= " + "ThirdQuartile " );
				fireEvent("thirdQuartile");
				Log.d("vmax", "ELAPSED THIRD QUATER NOTIFIED " + currentEventPercentage);
				// The third quartile needs no flag because leaving the loop right after it
				// prevents any repeat.
				break;
			}
		}

		return null;
	}

}
