package com.dorvero.android.ads.common.vast.model;

/**
 * A MediaFile: its attributes as given in the document and the file URL.
 */
public class MediaFile {

	public String url;
	/**
	 * All attributes are raw strings. Numbers and booleans need parsing and may be absent.
	 */
	public String width;
	public String height;
	public String type;
	public String delivery;
	public String bitrate;
	public String scalable;
	public String maintainAspectRatio;
}
