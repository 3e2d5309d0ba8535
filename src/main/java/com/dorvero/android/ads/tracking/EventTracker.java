package com.dorvero.android.ads.tracking;

import android.util.Log;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Fires VAST tracking and impression URLs with a GET each. One shared background thread sends
 * them, so URLs go out in the order given, across calls too. Failures are logged and ignored.
 */
public class EventTracker {

	/**
	 * Tracking requests always send this fixed agent, not the one from NetUtils.
	 */
	private static final String USER_AGENT = "Mozilla/5.0 (Linux; Android) VmaxSDK";

	/**
	 * A single thread keeps the send order. It is a daemon thread, so queued URLs never keep the
	 * process alive.
	 */
	private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor(new ThreadFactory() {
		@Override
		public Thread newThread(Runnable r) {
			Thread t = new Thread(r, "vmax-event-tracker");
			t.setDaemon(true);
			return t;
		}
	});

	public void fireTrackingUrls(List<String> urls) {
		fire(urls);
	}

	public void fireImpressionUrls(List<String> urls) {
		fire(urls);
	}

	/**
	 * A null or empty list sends nothing.
	 */
	private void fire(List<String> urls) {
		if (urls == null || urls.isEmpty()) {
			return;
		}
		// Copied now: callers may clear or extend the list right after this call.
		for (final String url : new ArrayList<String>(urls)) {
			EXECUTOR.execute(new Runnable() {
				@Override
				public void run() {
					hit(url);
				}
			});
		}
	}

	private static void hit(String url) {
		HttpURLConnection connection = null;
		try {
			// A null entry throws here, and it is logged like any other failure.
			connection = (HttpURLConnection) new URL(url.trim()).openConnection();
			connection.setRequestMethod("GET");
			connection.setRequestProperty("User-Agent", USER_AGENT);
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(10000);
			// Only the status is read. The response body is never read.
			int code = connection.getResponseCode();
			Log.d("vmax", "Tracked " + url + " -> " + code);
		} catch (Exception e) {
			Log.e("vmax", "Tracking failed for " + url + ": " + e);
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}
}
