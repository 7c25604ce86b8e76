/*
 * Seeks the player to the seek bar's position while the user drags it. The bar's progress is
 * passed to seekTo as milliseconds.
 */
package com.zalrobex.downloadmusic.ui.player

import android.widget.SeekBar

class ProgressSeekListener(private val activity: PlayerActivity) : SeekBar.OnSeekBarChangeListener {

    override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
        // Progress changes that are not from the user are ignored, so no seek happens on them.
        if (fromUser) {
            activity.musicPlayerService?.let {
                it.mExoPlayer?.seekTo(progress.toLong())
            }
        }
    }

    override fun onStartTrackingTouch(seekBar: SeekBar?) {

    }

    override fun onStopTrackingTouch(seekBar: SeekBar?) {

    }


}
