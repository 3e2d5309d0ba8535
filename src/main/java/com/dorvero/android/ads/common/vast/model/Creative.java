package com.dorvero.android.ads.common.vast.model;

import java.util.List;

/**
 * A Creative: a linear video and/or companion ads.
 */
public class Creative {

	public String id;
	public String sequence;
	/**
	 * Fields that are never set stay null, so check both linear and companionAds.
	 */
	public Linear linear;
	public List<Companion> companionAds;
}
