package com.dorvero.android.ads.common.vast.model;

/**
 * One Ad element; either inline or wrapper is set.
 */
public class Ad {

	public String id;
	public String error;
	/**
	 * Only one of inline and wrapper is expected to be set, so check both for null.
	 */
	public Inline inline;
	public Wrapper wrapper;
}
