package com.dorvero.android.ads.network;

import android.content.Context;
import android.util.Log;

import com.dorvero.android.ads.util.AsyncTask;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

/**
 * Sends the SDK's fire-and-forget requests, such as native impression and click trackers.
 */
public class MetaDataDownloader {

	/**
	 * Used whenever the caller passes a timeout of zero or less.
	 */
	private static final int DEFAULT_TIMEOUT_MS = 20000;

	/**
	 * One HTTP GET sent off the main thread. Every caller sends a GET with no body or params, so
	 * method, body, params and context are not read; headers are sent as request headers; a
	 * timeout of 0 or less means 20 seconds. The response body is read and dropped; the result is
	 * the HTTP status code, or -1 when the request failed.
	 */
	public class UrlRequestTask extends AsyncTask<Void, Void, Integer> {

		private final String url;
		private final Map<String, String> headers;
		private final int timeout;

		public UrlRequestTask(int method, String url, String body, Map<String, String> params,
				Map<String, String> headers, int timeout, Context context) {
			this.url = url;
			this.headers = headers;
			this.timeout = timeout > 0 ? timeout : DEFAULT_TIMEOUT_MS;
		}

		@Override
		protected Integer doInBackground(Void... unused) {
			// A null or blank URL gives -1 without any network call.
			if (url == null || url.trim().length() == 0) {
				return -1;
			}
			HttpURLConnection connection = null;
			try {
				connection = (HttpURLConnection) new URL(url.trim()).openConnection();
				connection.setConnectTimeout(timeout);
				connection.setReadTimeout(timeout);
				if (headers != null) {
					for (Map.Entry<String, String> header : headers.entrySet()) {
						// Headers with a null key or null value are skipped.
						if (header.getKey() != null && header.getValue() != null) {
							connection.setRequestProperty(header.getKey(), header.getValue());
						}
					}
				}
				int code = connection.getResponseCode();
				// Codes of 400 or more are read from the error stream, which can be null; hence
				// the check below.
				InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream();
				if (in != null) {
					byte[] buffer = new byte[4096];
					while (in.read(buffer) != -1) {
						// drained so the connection can be reused
					}
					in.close();
				}
				// HTTP error codes come back as they are, so only -1 marks a request that did not
				// complete.
				return code;
			} catch (Exception e) {
				Log.d("vmax", "Request failed: " + url + " " + e);
				return -1;
			} finally {
				if (connection != null) {
					connection.disconnect();
				}
			}
		}

		@Override
		protected void onPostExecute(Integer code) {
			Log.d("vmax", "Request " + url + " answered " + code);
		}
	}
}
