package com.dorvero.android.ads.util;

import android.util.Log;
import android.util.Patterns;

public class Utility {

	/**
	 * Log lines are cut by the platform at about 4000 characters, so long text is logged in parts.
	 */
	public static void longInfo(String str) {
		if (str == null) {
			return;
		}
		// A 9000-character string is logged as 4000, 4000 and 1000 characters. An empty string
		// logs nothing.
		for (int start = 0; start < str.length(); start += 4000) {
			Log.i("vmax", str.substring(start, Math.min(str.length(), start + 4000)));
		}
	}

	/**
	 * Returns the address when it is a well formed email address, else an empty string.
	 */
	public static String emailValidation(String email) {
		// Surrounding spaces are ignored, and the trimmed address is returned. A null address
		// gives "".
		if (email != null && Patterns.EMAIL_ADDRESS.matcher(email.trim()).matches()) {
			return email.trim();
		}
		return "";
	}
}
