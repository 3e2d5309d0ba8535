/** Stand-in for the Google Mobile Ads SDK (not available here): the view that holds an app-install ad. */
package com.google.android.gms.ads.formats;

import android.content.Context;
import android.widget.FrameLayout;

public class NativeAppInstallAdView extends FrameLayout {

    public NativeAppInstallAdView(Context context) {
        super(context);
    }
}
