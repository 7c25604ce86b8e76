// Stand-in for Google Mobile Ads (not served here; an ad service is not rebuilt): no ad ever fills.
package com.google.android.gms.ads;

public final class AdRequest {
    /** The error code of a request that no ad filled. */
    static final int ERROR_CODE_NO_FILL = 3;

    private AdRequest() {
    }

    /** Answers every request with "no fill", later on the main thread, as a real load would. */
    static void noFill(AdListener listener) {
        if (listener != null) {
            new android.os.Handler(android.os.Looper.getMainLooper()).post(() -> listener.onAdFailedToLoad(ERROR_CODE_NO_FILL));
        }
    }

    public static final class Builder {
        public Builder addTestDevice(String deviceId) {
            return this;
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
