/*
 * Implements both ad-close callbacks with empty bodies, so neither closing nor failure does
 * anything.
 */
package com.zalrobex.downloadmusic.ui.player

import com.zalrobex.downloadmusic.utils.AdsInAppUtils

class EmptyAdCloseListener : AdsInAppUtils.AdCloseListener {

    override fun onAdClose() {}

    override fun onAdFailed() {}

}
