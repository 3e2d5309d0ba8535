/** Stand-in for the Chartboost SDK (not available here): interstitial callbacks. Every method is empty, subclasses override what they need. */
package com.chartboost.sdk;

import com.chartboost.sdk.Model.CBError;

/**
 * The SDK also has didClickInterstitial.
 */
public abstract class ChartboostDelegate {

    public void didCacheInterstitial(String location) {
    }

    public void didFailToLoadInterstitial(String location, CBError.CBImpressionError error) {
    }

    public void didDisplayInterstitial(String location) {
    }

    public void didDismissInterstitial(String location) {
    }
}
