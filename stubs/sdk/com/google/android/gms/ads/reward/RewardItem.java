/** Stand-in for the Google Mobile Ads SDK (not available here): what a watched rewarded video earns. Nothing reads it. */
package com.google.android.gms.ads.reward;

/**
 * The SDK's RewardItem has getType and getAmount; this has neither.
 */
public interface RewardItem {
}
