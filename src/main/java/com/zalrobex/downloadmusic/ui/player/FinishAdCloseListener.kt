/*
 * Passed to showInterstitialAd after a download's countdown; both ad outcomes leave the app
 * unchanged.
 */
package com.zalrobex.downloadmusic.ui.player

import com.zalrobex.downloadmusic.utils.AdsInAppUtils

class FinishAdCloseListener : AdsInAppUtils.AdCloseListener {

    override fun onAdClose() {}

    override fun onAdFailed() {}

}
