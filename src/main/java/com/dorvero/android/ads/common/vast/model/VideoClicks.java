package com.dorvero.android.ads.common.vast.model;

import java.util.List;

/**
 * VideoClicks of a Linear: the click-through URL and click tracking URLs.
 */
public class VideoClicks {

	/**
	 * Either field may be null when the element lacks it.
	 */
	public String clickThrough;
	public List<ClickTracking> clickTrackings;
}
