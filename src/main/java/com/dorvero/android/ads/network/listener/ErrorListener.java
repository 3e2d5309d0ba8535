package com.dorvero.android.ads.network.listener;

/**
 * Receives a request's failure, on the main thread.
 */
public interface ErrorListener {

	/**
	 * From network.EventTracker this is an exception, or text such as "HTTP 404".
	 */
	void onErrorResponse(Object errorMsg);
}
