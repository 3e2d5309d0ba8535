package com.dorvero.android.ads.common.vast.model;

import java.util.List;

/**
 * An InLine ad: the ad system, error and impression URLs and its creatives.
 */
public class Inline {

	public String adSystem;
	public String error;
	/**
	 * Lists that are never set stay null, so guard before iterating.
	 */
	public List<String> impressions;
	public List<Creative> creatives;
}
