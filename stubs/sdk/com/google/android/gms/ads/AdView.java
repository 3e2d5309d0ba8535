/** Stand-in for the Google Mobile Ads SDK (not available here): a banner view. It loads when its ad unit id is well formed. */
package com.google.android.gms.ads;

import android.content.Context;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {

    private AdSize adSize;
    private String adUnitId;
    private AdListener adListener;

    public AdView(Context context) {
        super(context);
    }

    public void setAdSize(AdSize size) {
        adSize = size;
    }

    public void setAdUnitId(String id) {
        adUnitId = id;
    }

    public void setAdListener(AdListener listener) {
        adListener = listener;
    }

    /** Posts onAdLoaded, or onAdFailedToLoad(ERROR_CODE_INVALID_REQUEST) without a size or with a malformed ad unit id. */
    public void loadAd(AdRequest request) {
        // Unset size or id: the SDK throws IllegalStateException, this stub posts a failure.
        final boolean ok = request != null && adSize != null && AdUnits.isWellFormed(adUnitId);
        AdUnits.post(new Runnable() {
            @Override
            public void run() {
                AdListener l = adListener;
                if (l == null) {
                    return;
                }
                if (ok) {
                    l.onAdLoaded();
                } else {
                    l.onAdFailedToLoad(AdRequest.ERROR_CODE_INVALID_REQUEST);
                }
            }
        });
    }

    /** Nothing refreshes or plays in this stand-in, so there is nothing to pause. */
    public void pause() {
    }

    public void resume() {
    }
}
