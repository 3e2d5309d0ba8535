package com.dorvero.android.ads.util;

/**
 * Countries for VmaxSdk.setBlockCountries, each with its mobile country codes (MCC), the first
 * three digits of the carrier's network operator.
 */
public enum CountryNames {
	AUSTRALIA(505),
	BANGLADESH(470),
	BRAZIL(724),
	CANADA(302),
	CHINA(460, 461),
	EGYPT(602),
	FRANCE(208),
	GERMANY(262),
	INDIA(404, 405, 406),
	INDONESIA(510),
	ITALY(222),
	JAPAN(440, 441),
	KENYA(639),
	MALAYSIA(502),
	MEXICO(334),
	NEPAL(429),
	NETHERLANDS(204),
	NIGERIA(621),
	PAKISTAN(410),
	PHILIPPINES(515),
	RUSSIA(250),
	SAUDI_ARABIA(420),
	SINGAPORE(525),
	SOUTH_AFRICA(655),
	SOUTH_KOREA(450),
	SPAIN(214),
	SRI_LANKA(413),
	THAILAND(520),
	TURKEY(286),
	UNITED_ARAB_EMIRATES(424, 430, 431),
	UNITED_KINGDOM(234, 235),
	UNITED_STATES(310, 311, 312, 313, 314, 315, 316),
	VIETNAM(452);

	/**
	 * A country may list several codes. For example, INDIA matches 404, 405 and 406.
	 */
	private final int[] values;

	CountryNames(int... values) {
		this.values = values;
	}

	/**
	 * Returns the array itself, so writing into it changes the constant for every caller.
	 */
	public int[] getAllValues() {
		return values;
	}
}
