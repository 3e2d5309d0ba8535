package com.dorvero.android.ads.common.vast.model;

import java.util.List;

/**
 * A Linear (video) creative: duration, media files, tracking events and video clicks.
 */
public class Linear {

	/**
	 * The duration is kept as raw text and must be parsed before timing playback.
	 */
	public String duration;
	public List<MediaFile> mediaFiles;
	public List<Tracking> trackingEvents;
	public VideoClicks videoClicks;
}
