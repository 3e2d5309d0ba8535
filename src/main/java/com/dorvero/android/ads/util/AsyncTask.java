package com.dorvero.android.ads.util;

import android.os.Handler;
import android.os.Looper;

/**
 * The SDK's own background task. Every task runs on a thread of its own, so a task that holds its
 * thread for a long time (the VAST quartile tracker) never delays a parse or a download.
 * onPostExecute runs on the main thread, unless the task was cancelled.
 */
public abstract class AsyncTask<Params, Progress, Result> {

	/**
	 * Created once, on the main looper, so every result is delivered on the main thread.
	 */
	private static final Handler MAIN = new Handler(Looper.getMainLooper());

	/**
	 * volatile because cancel() may run on one thread while the posted runnable reads the flag on
	 * the main thread.
	 */
	private volatile boolean cancelled = false;
	private Thread worker;

	protected abstract Result doInBackground(Params... params);

	protected void onPostExecute(Result result) {
	}

	@SafeVarargs
	public final AsyncTask<Params, Progress, Result> execute(final Params... params) {
		// Each call starts a new thread, so calling execute twice runs doInBackground twice.
		worker = new Thread() {
			@Override
			public void run() {
				final Result result = doInBackground(params);
				MAIN.post(new Runnable() {
					@Override
					public void run() {
						// Checked at delivery time, so a cancel that arrives after doInBackground
						// has finished still drops the result.
						if (!cancelled) {
							onPostExecute(result);
						}
					}
				});
			}
		};
		worker.start();
		return this;
	}

	public final boolean cancel(boolean mayInterruptIfRunning) {
		cancelled = true;
		if (mayInterruptIfRunning && worker != null) {
			worker.interrupt();
		}
		// Always true, even when the task had already finished.
		return true;
	}

	public final boolean isCancelled() {
		return cancelled;
	}
}
