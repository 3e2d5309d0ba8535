/** Stand-in for the Google Mobile Ads SDK (not available here): base of the native ad formats. */
package com.google.android.gms.ads.formats;

import android.net.Uri;

public abstract class NativeAd {

    /** An image of a native ad, known by its URI. */
    public abstract static class Image {
        public abstract Uri getUri();
    }
}
