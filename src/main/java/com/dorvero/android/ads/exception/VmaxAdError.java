package com.dorvero.android.ads.exception;

import java.util.HashMap;

/**
 * An error reported to VmaxAdListener.onAdError, looked up by its code in getErrorList.
 */
public class VmaxAdError {

	private final String errorCode;
	private final String errorTitle;
	private String errorDescription;

	public VmaxAdError(String errorCode, String errorTitle) {
		this.errorCode = errorCode;
		this.errorTitle = errorTitle;
		// The description starts as the title until a caller sets its own.
		this.errorDescription = errorTitle;
	}

	/**
	 * A new list each call, so a caller may change the description of the error it takes.
	 */
	public static HashMap<String, VmaxAdError> getErrorList() {
		// Only these three codes exist, so get with any other code returns null.
		HashMap<String, VmaxAdError> errors = new HashMap<String, VmaxAdError>();
		errors.put("1001", new VmaxAdError("1001", "No Fill"));
		errors.put("1002", new VmaxAdError("1002", "Network Error"));
		errors.put("1003", new VmaxAdError("1003", "Ads Not Allowed"));
		return errors;
	}

	public String getErrorCode() {
		return errorCode;
	}

	public String getErrorDescription() {
		return errorDescription;
	}

	public void setErrorDescription(String errorDescription) {
		this.errorDescription = errorDescription;
	}

	@Override
	public String toString() {
		// For example, after cacheAd finds ads blocked this gives "1003 Ads Not Allowed: Ads are
		// blocked".
		return errorCode + " " + errorTitle + ": " + errorDescription;
	}
}
