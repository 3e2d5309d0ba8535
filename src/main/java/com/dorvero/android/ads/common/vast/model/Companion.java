package com.dorvero.android.ads.common.vast.model;

import java.util.List;

/**
 * A companion ad: size, resource, click-through, click trackings and tracking events.
 */
public class Companion {

	public String id;
	/**
	 * Width and height are kept as strings, so parse them before use and expect the parse to fail.
	 */
	public String width;
	public String height;
	public String staticResource;
	public String htmlResource;
	public String iFrameResource;
	public String clickThrough;
	public List<ClickTracking> clickTrackings;
	public List<Tracking> trackingEvents;
}
