/** Stand-in for the Google Mobile Ads SDK (not available here): banner sizes (BANNER 320x50 dp, LEADERBOARD 728x90 dp), of which only the height is read. */
package com.google.android.gms.ads;

import android.content.Context;

public final class AdSize {

    public static final AdSize BANNER = new AdSize(50);
    public static final AdSize LEADERBOARD = new AdSize(90);

    private final int heightDp;

    private AdSize(int height) {
        heightDp = height;
    }

    public int getHeightInPixels(Context context) {
        return Math.round(heightDp * context.getResources().getDisplayMetrics().density);
    }
}
