/*
 * Holds one process-wide interstitial and its retry flag for the open-app ad. Callers assign
 * interstitialAd and its listener from outside, then call loadInterstitialAd. Before each load
 * request, loadInterstitialAd registers the listed test device IDs with MobileAds.
 */
package com.zalrobex.downloadmusic.utils

import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.InterstitialAd
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.RequestConfiguration
import java.util.Arrays

open class AdsFlashUtils {
    companion object {
        var adsUtils: AdsFlashUtils? = null

        fun getSharedInstance(): AdsFlashUtils {
            if (adsUtils == null) {
                adsUtils = AdsFlashUtils()
            }
            return adsUtils!!
        }
    }


    var interstitialAd: InterstitialAd? = null
    var adCloseListener: AdCloseListener? = null
    /**
     * Read and set by the failure handler the caller installs; it caps automatic retries at one.
     */
    var isReload = false
    fun loadInterstitialAd() {
        val testDevices: List<String> = Arrays.asList(
            "5A8167409A32C7D3AB959286717678D3",
            "55ECB36F8A4DE2D4BD04AF5B9C6171B2",
            "1898043E9C40FB409D52C3DF62F075D4",
            "D8FF68B043848C1ACBAB6896B042A3C6"
        )
        val configuration =
            RequestConfiguration.Builder().setTestDeviceIds(testDevices).build()
        MobileAds.setRequestConfiguration(configuration)

        // Does nothing when no ad has been assigned yet.
        interstitialAd?.loadAd(
            AdRequest.Builder().build()
        )
    }

    interface AdCloseListener {
        fun onAdClose()
        fun onAdFailed()
    }
}
