package com.dorvero.android.ads.common.listener;

import com.dorvero.android.ads.common.vast.model.Vast;

import java.util.Map;

/**
 * Receives the result of a VastParseTask on the main thread.
 */
public interface VastResultListener {

	/**
	 * vast is null when parsing failed; params are the ones given to the task.
	 */
	void onVastParsed(Vast vast, Map<String, String> params);
}
