/*
 * Runs as the app's entry splash and shows nothing itself. It starts analytics, sets up the shared
 * AdsFlashUtils instance with an open-app interstitial and begins loading it, then prepares the
 * in-app interstitial through AdsInAppUtils. It then hands off to FlashMainActivity and finishes.
 * Both ad holders are singletons, so the ads they load remain available to later screens.
 */
package com.zalrobex.downloadmusic.ui.plash

import android.content.Intent
import android.os.Bundle
import android.util.Log
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.InterstitialAd
import com.google.firebase.analytics.FirebaseAnalytics
import com.zalrobex.downloadmusic.R
import com.zalrobex.downloadmusic.utils.AdsFlashUtils
import com.zalrobex.downloadmusic.utils.AdsInAppUtils
import com.zalrobex.tiktokdownloadvideo.base.BaseActivity

@Suppress("DEPRECATION")
class FlashActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        FirebaseAnalytics.getInstance(this)
        //full open app
        val adsOpenAppUtils = AdsFlashUtils.getSharedInstance().apply {
            // The ad is stored on the shared instance and outlives this activity, so it is built
            // with the application context.
            interstitialAd = InterstitialAd(applicationContext).apply {
                adUnitId = getString(R.string.ads_full_open_app)
                adListener = object : AdListener() {
                    override fun onAdFailedToLoad(loadAdError: Int) {
                        Log.e("ADs", "failed $loadAdError")
                        // Only the first failure triggers a retry; once isReload is true, later
                        // failures just log.
                        if (!isReload) {
                            isReload = true
                            loadInterstitialAd()
                        }
                    }

                    override fun onAdClosed() {
                        // When the ad is dismissed, the listener on the shared instance is
                        // notified first, and then a fresh ad is requested so one is ready for the
                        // next show.
                        adCloseListener?.onAdClose()
                        loadInterstitialAd()
                    }
                }
            }
        }
        adsOpenAppUtils.loadInterstitialAd()
        AdsInAppUtils.getSharedInstance().setupInterstitialAd(applicationContext)
        startActivity(Intent(this, FlashMainActivity::class.java))
        finish()
    }
}
