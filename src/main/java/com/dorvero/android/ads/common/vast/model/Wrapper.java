package com.dorvero.android.ads.common.vast.model;

import java.util.List;

/**
 * A Wrapper ad pointing at another VAST document through VASTAdTagURI.
 */
public class Wrapper {

	/**
	 * vastAdTagUri names the next document. The other fields stay null when unset.
	 */
	public String vastAdTagUri;
	public String error;
	public List<String> impressions;
	public List<Creative> creatives;
}
