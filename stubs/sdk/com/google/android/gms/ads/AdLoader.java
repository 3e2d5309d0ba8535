/** Stand-in for the Google Mobile Ads SDK (not available here): loads native ads. It only has content ads, made from the ad unit id. */
package com.google.android.gms.ads;

import android.content.Context;
import android.net.Uri;
import android.os.Looper;

import com.google.android.gms.ads.formats.NativeAd;
import com.google.android.gms.ads.formats.NativeAppInstallAd;
import com.google.android.gms.ads.formats.NativeContentAd;

import java.util.Collections;
import java.util.List;

public final class AdLoader {

    private final String adUnitId;
    private final NativeContentAd.OnContentAdLoadedListener contentListener;
    private final AdListener adListener;

    private AdLoader(Builder builder) {
        adUnitId = builder.adUnitId;
        contentListener = builder.contentListener;
        adListener = builder.adListener;
    }

    public static final class Builder {
        private final String adUnitId;
        private NativeContentAd.OnContentAdLoadedListener contentListener;
        private AdListener adListener;

        public Builder(Context context, String adUnitId) {
            this.adUnitId = adUnitId;
        }

        public Builder forContentAd(NativeContentAd.OnContentAdLoadedListener listener) {
            contentListener = listener;
            return this;
        }

        /** There are no app-install ads here, so the listener is never called. */
        public Builder forAppInstallAd(NativeAppInstallAd.OnAppInstallAdLoadedListener listener) {
            return this;
        }

        public Builder withAdListener(AdListener listener) {
            adListener = listener;
            return this;
        }

        public AdLoader build() {
            return new AdLoader(this);
        }
    }

    /**
     * Posts one content ad to the content-ad listener when the ad unit id is well formed.
     * A malformed id gives onAdFailedToLoad(ERROR_CODE_INVALID_REQUEST); a loader asking only for
     * app-install ads gives onAdFailedToLoad(ERROR_CODE_NO_FILL), as there are none.
     * Like the SDK, it must be called on the main thread.
     */
    public void loadAd(AdRequest request) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException("loadAd must be called on the main UI thread");
        }
        final int error;
        if (request == null || !AdUnits.isWellFormed(adUnitId)) {
            error = AdRequest.ERROR_CODE_INVALID_REQUEST;
        } else if (contentListener == null) {
            error = AdRequest.ERROR_CODE_NO_FILL;
        } else {
            error = -1;
        }
        AdUnits.post(new Runnable() {
            @Override
            public void run() {
                if (error < 0) {
                    contentListener.onContentAdLoaded(new ServedContentAd(adUnitId));
                } else if (adListener != null) {
                    adListener.onAdFailedToLoad(error);
                }
            }
        });
    }

    /** A content ad whose texts and image URIs come from the publisher and slot of its ad unit id. */
    private static final class ServedContentAd extends NativeContentAd {
        private final String publisher;
        private final String slot;

        ServedContentAd(String adUnitId) {
            publisher = AdUnits.publisher(adUnitId);
            slot = AdUnits.slot(adUnitId);
        }

        @Override
        public CharSequence getHeadline() {
            return "Ad " + slot;
        }

        @Override
        public CharSequence getBody() {
            return "Content ad for slot " + slot + " of publisher " + publisher;
        }

        @Override
        public CharSequence getCallToAction() {
            return "Open " + slot;
        }

        @Override
        public CharSequence getAdvertiser() {
            return "Publisher " + publisher;
        }

        @Override
        public NativeAd.Image getLogo() {
            return new ServedImage(uri("logo.png"));
        }

        @Override
        public List<NativeAd.Image> getImages() {
            return Collections.<NativeAd.Image>singletonList(new ServedImage(uri("image.png")));
        }

        private Uri uri(String name) {
            return Uri.parse("https://ads.invalid/" + publisher + "/" + slot + "/" + name);
        }
    }

    private static final class ServedImage extends NativeAd.Image {
        private final Uri uri;

        ServedImage(Uri uri) {
            this.uri = uri;
        }

        @Override
        public Uri getUri() {
            return uri;
        }
    }
}
