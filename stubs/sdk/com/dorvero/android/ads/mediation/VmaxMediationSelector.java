/*
 * Stand-in for the partner ad networks (the mediation adapters such as the AdMob, InMobi and
 * Facebook native adapters) that this build cannot have. The real selector hands the rendered
 * native ad over to the partner adapter named by the X-VSERV-MEDIATION header; this one only
 * records that the hand-over happened, so callers and tests can see it. It shows no ad of its own.
 */
package com.dorvero.android.ads.mediation;

import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;

import java.util.List;

public class VmaxMediationSelector {

	private int impressionCount;
	private RelativeLayout container;

	public VmaxMediationSelector() {
	}

	/**
	 * Takes over impression and click handling of a mediated native ad rendered in container.
	 */
	public void handleMediationImpression(RelativeLayout container, View clickView, List<View> views) {
		impressionCount++;
		this.container = container;
		Log.d("vmax", "Mediation impression handed to partner network (stand-in), count=" + impressionCount);
	}

	public int getImpressionCount() {
		return impressionCount;
	}

	public RelativeLayout getContainer() {
		return container;
	}
}
