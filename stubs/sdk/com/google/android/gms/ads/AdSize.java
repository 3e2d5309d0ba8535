/** Stand-in for the Google Mobile Ads SDK (not available here): banner sizes in dp. */
package com.google.android.gms.ads;

import android.content.Context;

public final class AdSize {

    public static final AdSize BANNER = new AdSize(320, 50);
    public static final AdSize LEADERBOARD = new AdSize(728, 90);

    private final int widthDp;
    private final int heightDp;

    public AdSize(int width, int height) {
        widthDp = width;
        heightDp = height;
    }

    public int getHeightInPixels(Context context) {
        return toPixels(context, heightDp);
    }

    int widthInPixels(Context context) {
        return toPixels(context, widthDp);
    }

    private static int toPixels(Context context, int dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }
}
