/*
 * Builds an ad request URL from many parameters and sends it with a GET on a background task, or
 * sends a given URL unchanged for recommended ads. requestAd gathers the fixed parameters in order
 * and lets the caller's data and wapInfo maps add to or replace them. It then appends each
 * non-empty value, URL-encoded, to SERVER_URL and passes the URL with a User-Agent header to send.
 * send starts a RequestTask and keeps it in task, which cancel uses. RequestTask reads the status,
 * headers and body off the main thread, and onPostExecute picks the listener by the result's type.
 */
package com.dorvero.android.ads.network;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.dorvero.android.ads.network.listener.ErrorListener;
import com.dorvero.android.ads.network.listener.ResponseListener;
import com.dorvero.android.ads.util.AsyncTask;
import com.dorvero.android.ads.util.NetUtils;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Sends ad requests to the ad server. The body and the response headers, under the names the server
 * sent, reach the ResponseListener on the main thread; a failure reaches the ErrorListener.
 */
public class EventTracker {

	/**
	 * The ad server's address; ad requests go to it with their parameters in the query.
	 */
	public static String SERVER_URL = null;

	/**
	 * Read at every requestAd call; while setUid has not been called it is null, and null values
	 * are left out of the query, so no uid is sent.
	 */
	private String uid;
	/**
	 * Holds only the most recently started request, so cancel reaches that one and no earlier
	 * task.
	 */
	private RequestTask task;

	public void setUid(String uid) {
		this.uid = uid;
	}

	public void requestAd(Context context, int adwidth, ResponseListener<String> listener, ErrorListener errorListener,
			String sid, String density, Map<String, String> data, int count, boolean testMode, String width,
			String height, String locationKey, int refresh_ad, String md5Mac, Map<String, String> wapInfo,
			String vast, boolean isIncentivised, String demoVersion) {
		// Insertion order fixes the query order, and putAll on an existing key replaces the value
		// but keeps its first position; e.g. data holding count=5 sends count=5 where count was
		// first put. wapInfo is applied after data, so it wins when both hold a key.
		Map<String, String> params = new LinkedHashMap<String, String>();
		params.put("adspot", sid);
		params.put("uid", uid);
		params.put("adwidth", String.valueOf(adwidth));
		params.put("density", density);
		params.put("count", String.valueOf(count));
		params.put("testmode", testMode ? "1" : "0");
		params.put("width", width);
		params.put("height", height);
		params.put("location", locationKey);
		params.put("refresh", String.valueOf(refresh_ad));
		params.put("md5mac", md5Mac);
		params.put("vast", vast);
		params.put("incent", isIncentivised ? "1" : "0");
		params.put("demo", demoVersion);
		if (data != null) {
			params.putAll(data);
		}
		if (wapInfo != null) {
			params.putAll(wapInfo);
		}
		StringBuilder url = new StringBuilder(String.valueOf(SERVER_URL));
		char separator = url.indexOf("?") == -1 ? '?' : '&';
		try {
			for (Map.Entry<String, String> param : params.entrySet()) {
				// Null or empty values drop the whole pair, key included; the separator turns to
				// '&' only after a pair is written, so skipped leading entries never leave "?&".
				if (param.getValue() != null && param.getValue().length() > 0) {
					url.append(separator).append(param.getKey()).append('=')
							.append(URLEncoder.encode(param.getValue(), "UTF-8"));
					separator = '&';
				}
			}
		} catch (Exception e) {
		}
		send(url.toString(), NetUtils.getUserAgentHeader(context), listener, errorListener);
	}

	/**
	 * Fetches a recommended ad from the given address.
	 */
	public void requestRecommendedAd(String url, ResponseListener<String> listener, ErrorListener errorListener) {
		// No request headers are set here, unlike requestAd.
		send(url, null, listener, errorListener);
	}

	/**
	 * The pending request's answer is dropped; its listeners are not called.
	 */
	public void cancel() {
		if (task != null) {
			// Interrupts the worker thread and sets the flag that the main-thread callback checks
			// before calling onPostExecute.
			task.cancel(true);
		}
	}

	private void send(String url, Map<String, String> headers, ResponseListener<String> listener,
			ErrorListener errorListener) {
		Log.d("vmax", "Ad request: " + url);
		// Replaces the field without cancelling the earlier task, which still runs and still calls
		// its own listeners.
		task = new RequestTask(url, headers, listener, errorListener);
		task.execute();
	}

	/**
	 * Static, so a running task holds no reference to the EventTracker that started it.
	 */
	private static class RequestTask extends AsyncTask<Void, Void, Object> {
		private final String url;
		private final Map<String, String> requestHeaders;
		private final ResponseListener<String> listener;
		private final ErrorListener errorListener;
		/**
		 * Written on the worker thread and read in onPostExecute on the main thread; it stays null
		 * when the status is 400 or more, or when an exception comes first.
		 */
		private Map<String, String> responseHeaders;

		RequestTask(String url, Map<String, String> requestHeaders, ResponseListener<String> listener,
				ErrorListener errorListener) {
			this.url = url;
			this.requestHeaders = requestHeaders;
			this.listener = listener;
			this.errorListener = errorListener;
		}

		/**
		 * Returns the body as a String, or the failure as any other object.
		 */
		@Override
		protected Object doInBackground(Void... params) {
			HttpURLConnection connection = null;
			try {
				connection = (HttpURLConnection) new URL(url).openConnection();
				// Each limit is 10 seconds, one for connecting and one for each read.
				connection.setConnectTimeout(10000);
				connection.setReadTimeout(10000);
				if (requestHeaders != null) {
					for (Map.Entry<String, String> header : requestHeaders.entrySet()) {
						connection.setRequestProperty(header.getKey(), header.getValue());
					}
				}
				// getResponseCode sends the request and waits for the status line.
				int status = connection.getResponseCode();
				if (status >= 400) {
					// Returns a StringBuilder, not a String, so onPostExecute routes it to
					// errorListener; e.g. status 404 gives "HTTP 404".
					return new StringBuilder("HTTP ").append(status);
				}
				responseHeaders = new HashMap<String, String>();
				for (Map.Entry<String, List<String>> header : connection.getHeaderFields().entrySet()) {
					// HttpURLConnection lists the status line under a null key, which is skipped
					// here.
					if (header.getKey() != null) {
						// Multiple values for one name are joined with commas; e.g. two Set-Cookie
						// values "a=1" and "b=2" become "a=1,b=2".
						responseHeaders.put(header.getKey(), TextUtils.join(",", header.getValue()));
					}
				}
				InputStream in = connection.getInputStream();
				ByteArrayOutputStream body = new ByteArrayOutputStream();
				byte[] buffer = new byte[4096];
				for (int read; (read = in.read(buffer)) != -1;) {
					body.write(buffer, 0, read);
				}
				in.close();
				// Decoded as UTF-8 whatever charset the response declares.
				return body.toString("UTF-8");
			} catch (Exception e) {
				// The exception itself is the result, and being no String it goes to
				// errorListener.
				return e;
			} finally {
				if (connection != null) {
					// Runs on every path, including the early return for error statuses.
					connection.disconnect();
				}
			}
		}

		@Override
		protected void onPostExecute(Object result) {
			if (result instanceof String) {
				listener.onResponse((String) result, responseHeaders);
			} else {
				errorListener.onErrorResponse(result);
			}
		}
	}
}
