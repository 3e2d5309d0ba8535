/** Stand-in for the Google Mobile Ads SDK (not available here): an ad request and its error codes. */
package com.google.android.gms.ads;

public final class AdRequest {

    /**
     * Lacks the SDK's INTERNAL_ERROR (0) and NETWORK_ERROR (2).
     */
    public static final int ERROR_CODE_INVALID_REQUEST = 1;
    public static final int ERROR_CODE_NO_FILL = 3;

    private AdRequest() {
    }

    /** Test devices and child-directed treatment change nothing in this stand-in. */
    public static final class Builder {

        public Builder addTestDevice(String deviceId) {
            return this;
        }

        public Builder tagForChildDirectedTreatment(boolean tag) {
            return this;
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
