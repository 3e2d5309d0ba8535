package com.dorvero.android.ads.api;

/**
 * One MRAID property handed to an HTML creative, written as the text build() returns.
 */
abstract class BaseProperty {

	public abstract String build();
}
