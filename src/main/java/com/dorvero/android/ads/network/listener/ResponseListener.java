package com.dorvero.android.ads.network.listener;

import java.util.Map;

/**
 * Receives a response body with its headers, on the main thread.
 */
public interface ResponseListener<T> {

	/**
	 * Header names are as the server sent them, and repeated values are joined with commas.
	 */
	void onResponse(T response, Map<String, String> headers);
}
