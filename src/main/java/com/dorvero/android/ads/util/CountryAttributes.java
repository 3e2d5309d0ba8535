package com.dorvero.android.ads.util;

/**
 * The rule of VmaxSdk.setBlockCountries: show ads only in the listed countries, or everywhere but
 * there.
 */
public enum CountryAttributes {
	INCLUDE, EXCLUDE
}
