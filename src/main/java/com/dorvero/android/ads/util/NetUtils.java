package com.dorvero.android.ads.util;

import android.content.Context;
import android.os.Build;

import java.util.HashMap;
import java.util.Map;

/**
 * Network helpers shared by the SDK's requests.
 */
public class NetUtils {

	/**
	 * The User-Agent header for the SDK's requests: the system's http.agent, or a plain Android
	 * agent built from the OS version when that property is not set. It touches no WebView, so it
	 * is safe on any thread.
	 */
	public static Map<String, String> getUserAgentHeader(Context context) {
		String agent = System.getProperty("http.agent");
		if (agent == null || agent.trim().length() == 0) {
			// For example, release "11" and model "X1" give "Dalvik/2.1.0 (Linux; U; Android 11;
			// X1)".
			agent = "Dalvik/2.1.0 (Linux; U; Android " + Build.VERSION.RELEASE + "; " + Build.MODEL + ")";
		}
		// A new map each call, so a caller may change it without affecting others.
		Map<String, String> headers = new HashMap<String, String>();
		headers.put("User-Agent", agent);
		return headers;
	}
}
