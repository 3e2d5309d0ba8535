package com.dorvero.android.ads.api;

/**
 * Told on the main thread when an ImageLoader has set all its images (onTaskDone) or when at
 * least one of them could not be downloaded or decoded (onTaskError).
 */
public interface NativeImageDownloadListener {

	void onTaskError();

	void onTaskDone();
}
