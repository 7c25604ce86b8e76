/*
 * Gives each screen helpers to bind to MusicPlayerService and to send it start commands. It also
 * implements the mini player's listener, so a tap opens PlayerActivity and the buttons send the
 * prive, togle and next actions.
 */
package com.zalrobex.tiktokdownloadvideo.base

import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import com.zalrobex.downloadmusic.service.MusicPlayerService
import com.zalrobex.downloadmusic.ui.player.PlayerActivity
import com.zalrobex.downloadmusic.widget.PlayerView

/**
 * The screens' common part: the navigation bar margin, the link to MusicPlayerService and the mini
 * player's buttons.
 */
open class BaseActivity : AppCompatActivity(), PlayerView.OnClickControlListener {

    /**
     * Pads the view's bottom by the navigation bar's height, which a window with
     * FLAG_LAYOUT_NO_LIMITS draws over.
     */
    fun marginNavigationBar(view: View) {
        // The height is looked up by name among the system's resources. When it is missing, id is
        // 0 and no padding is added.
        val id = resources.getIdentifier("navigation_bar_height", "dimen", "android")
        val height = if (id > 0) resources.getDimensionPixelSize(id) else 0
        // Adds to the existing bottom padding, so each call pads the view again.
        view.setPadding(view.paddingLeft, view.paddingTop, view.paddingRight, view.paddingBottom + height)
    }

    fun bindService(connection: ServiceConnection) {
        bindService(Intent(this, MusicPlayerService::class.java), connection, Context.BIND_AUTO_CREATE)
    }

    fun unbindServicePlayMusic(bound: Boolean, connection: ServiceConnection) {
        // unbindService throws IllegalArgumentException for a connection that isn't bound, so the
        // call is made only when bound is true.
        if (bound) unbindService(connection)
    }

    fun startActionService(action: String) {
        startService(Intent(this, MusicPlayerService::class.java).setAction(action))
    }

    override fun onClickControl() {
        startActivity(Intent(this, PlayerActivity::class.java))
    }

    override fun onPriveClick() {
        startActionService("com.zalrobex.downloadmusic.action_prive")
    }

    override fun onToggleClick() {
        startActionService("com.zalrobex.downloadmusic.action_togle")
    }

    override fun onNextClick() {
        startActionService("com.zalrobex.downloadmusic.action_next")
    }
}
