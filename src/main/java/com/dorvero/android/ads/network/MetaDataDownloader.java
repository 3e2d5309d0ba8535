package com.dorvero.android.ads.network;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.dorvero.android.ads.util.AsyncTask;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

/**
 * Sends the SDK's fire-and-forget requests, such as native impression and click trackers.
 */
public class MetaDataDownloader {

	public static final int METHOD_GET = 0;
	public static final int METHOD_POST = 1;

	private static final int DEFAULT_TIMEOUT_MS = 20000;

	/**
	 * One HTTP request sent off the main thread. method is METHOD_GET or METHOD_POST; body is
	 * written for POST only; params, when given, are added to the URL's query; headers are sent as
	 * request headers; a timeout of 0 or less means 20 seconds. The response body is read and
	 * dropped; the result is the HTTP status code, or -1 when the request failed.
	 */
	public class UrlRequestTask extends AsyncTask<Void, Void, Integer> {

		private final int method;
		private final String url;
		private final String body;
		private final Map<String, String> params;
		private final Map<String, String> headers;
		private final int timeout;
		private final Context context;

		public UrlRequestTask(int method, String url, String body, Map<String, String> params,
				Map<String, String> headers, int timeout, Context context) {
			this.method = method;
			this.url = url;
			this.body = body;
			this.params = params;
			this.headers = headers;
			this.timeout = timeout > 0 ? timeout : DEFAULT_TIMEOUT_MS;
			this.context = context;
		}

		@Override
		protected Integer doInBackground(Void... unused) {
			if (url == null || url.trim().length() == 0) {
				return -1;
			}
			HttpURLConnection connection = null;
			try {
				connection = (HttpURLConnection) new URL(buildUrl()).openConnection();
				connection.setConnectTimeout(timeout);
				connection.setReadTimeout(timeout);
				connection.setRequestMethod(method == METHOD_POST ? "POST" : "GET");
				if (headers != null) {
					for (Map.Entry<String, String> header : headers.entrySet()) {
						if (header.getKey() != null && header.getValue() != null) {
							connection.setRequestProperty(header.getKey(), header.getValue());
						}
					}
				}
				if (method == METHOD_POST && body != null) {
					connection.setDoOutput(true);
					OutputStream out = connection.getOutputStream();
					try {
						out.write(body.getBytes("UTF-8"));
					} finally {
						out.close();
					}
				}
				int code = connection.getResponseCode();
				InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream();
				if (in != null) {
					byte[] buffer = new byte[4096];
					while (in.read(buffer) != -1) {
						// drained so the connection can be reused
					}
					in.close();
				}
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

		private String buildUrl() {
			String target = url.trim();
			if (params == null || params.isEmpty()) {
				return target;
			}
			Uri.Builder builder = Uri.parse(target).buildUpon();
			for (Map.Entry<String, String> param : params.entrySet()) {
				builder.appendQueryParameter(param.getKey(), param.getValue());
			}
			return builder.build().toString();
		}
	}
}
