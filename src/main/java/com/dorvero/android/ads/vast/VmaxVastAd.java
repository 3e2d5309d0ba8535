package com.dorvero.android.ads.vast;

/**
 * The VAST markup of an ad whose response allows extraction.
 */
public class VmaxVastAd {

	/**
	 * Null until setVastMarkup is called.
	 */
	private String vastMarkup;

	public String getVastMarkup() {
		return vastMarkup;
	}

	public void setVastMarkup(String vastMarkup) {
		this.vastMarkup = vastMarkup;
	}
}
