package com.dorvero.android.ads.common.vast.model;

import java.util.List;

/**
 * Root of a parsed VAST document. ads stays null when the root tag is not VAST.
 */
public class Vast {

	/**
	 * Lists and strings that are never set stay null, so guard ads before iterating.
	 */
	public String version;
	public String error;
	public List<Ad> ads;
}
