/*
 * Manages a single shared interstitial for the in-app ad unit. setupInterstitialAd builds the ad
 * with its listener and starts the first load. showInterstitialAd then either shows a loaded ad
 * and remembers the caller's AdCloseListener, or reports onAdFailed and requests a new load.
 * Closing a shown ad notifies that listener and loads the next one, so the cycle continues without
 * further setup.
 */
package com.zalrobex.downloadmusic.utils

import android.content.Context
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.InterstitialAd
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.RequestConfiguration
import com.zalrobex.downloadmusic.R
import java.util.Arrays

open class AdsInAppUtils {
    companion object {
        private var adsUtils: AdsInAppUtils? = null

        fun getSharedInstance(): AdsInAppUtils {
            if (adsUtils == null) {
                adsUtils = AdsInAppUtils()
            }
            return adsUtils!!
        }
    }

    /**
     * Allows one automatic retry after a failed load; showInterstitialAd clears it each time an ad
     * is shown, which allows one retry again.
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

        // Does nothing until setupInterstitialAd has assigned the ad.
        interstitialAd?.loadAd(
            AdRequest.Builder().build()
        )
    }

    var interstitialAd: InterstitialAd? = null
    var adCloseListener: AdCloseListener? = null

    /**
     * Replaces any earlier ad object, so calling it again leaves the previous instance and its
     * listener unreferenced here.
     */
    fun setupInterstitialAd(context: Context) {
        interstitialAd = InterstitialAd(context).apply {
            adUnitId = context.getString(R.string.ads_full)
            adListener = object : AdListener() {
                override fun onAdFailedToLoad(loadAdError: Int) {
                    if (!isReload) {
                        isReload = true
                        loadInterstitialAd()
                    }
                }

                override fun onAdClosed() {
                    adCloseListener?.onAdClose()
                    loadInterstitialAd()
                }
            }
        }

        loadInterstitialAd()
    }

    fun showInterstitialAd(adCloseListener: AdCloseListener?) {
        if (interstitialAd != null && interstitialAd!!.isLoaded) {
            isReload = false
            // Stored before show so that onAdClosed reaches this caller; it stays set until the
            // next successful show replaces it.
            this.adCloseListener = adCloseListener
            interstitialAd?.show()
        } else {
            adCloseListener?.onAdFailed()
            loadInterstitialAd()
        }
    }

    interface AdCloseListener {
        fun onAdClose()
        fun onAdFailed()
    }
}
