/** Stand-in for the Google Mobile Ads SDK (not available here): what a watched rewarded video earns. */
package com.google.android.gms.ads.reward;

public interface RewardItem {

    String getType();

    int getAmount();
}
