// Stand-in for Google Mobile Ads (not served here; an ad service is not rebuilt): no ad ever fills.
package com.google.android.gms.ads;

public final class MobileAds {
    private MobileAds() {
    }

    /** Nothing to configure: the stand-in serves no ads. */
    public static void setRequestConfiguration(RequestConfiguration configuration) {
    }
}
