/*
 * Supplies playback position and duration, which QuartileTracker divides by 1000 as milliseconds.
 */
package com.dorvero.android.ads.common.vast;

public interface VideoPositionProvider {

	public int fetchCurrentPosition();

	public int fetchVideoDuration();

}
