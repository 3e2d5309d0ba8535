/*
 * Holds one lazily created, process-wide instance whose map of VastAd per ad spot is only ever
 * replaced or read as a whole, and stays null until setVastAdMap is first called.
 */
package com.dorvero.android.ads.common.cache.vast;

import com.dorvero.android.ads.api.VastAd;

import java.util.HashMap;

/**
 * Keeps the last VastAd loaded for each ad spot.
 */
public class VmaxVastManager {

	private static VmaxVastManager instance;

	private HashMap<String, VastAd> vastAdMap;

	private VmaxVastManager() {
	}

	/**
	 * Synchronized so that threads racing on the first call still share a single instance.
	 */
	public static synchronized VmaxVastManager getInstance() {
		if (instance == null) {
			instance = new VmaxVastManager();
		}
		return instance;
	}

	/**
	 * Callers get the live map, so changes made through it are seen by every other caller.
	 */
	public HashMap<String, VastAd> getVastAdMap() {
		return vastAdMap;
	}

	public void setVastAdMap(HashMap<String, VastAd> vastAdMap) {
		this.vastAdMap = vastAdMap;
	}
}
