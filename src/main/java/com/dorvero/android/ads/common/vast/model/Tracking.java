package com.dorvero.android.ads.common.vast.model;

/**
 * A Tracking element: the event name and the URL to hit for it.
 */
public class Tracking {

	/**
	 * The event is the raw name, and matching compares these strings as given.
	 */
	public String event;
	public String url;
}
