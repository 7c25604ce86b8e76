/*
 * Handles a tap in the now-playing list. The adapter marks the tapped song, then the service
 * receives songPos before setDataSource is called with an empty string.
 */
package com.zalrobex.downloadmusic.ui.player

import com.zalrobex.downloadmusic.listener.SongOnClickListener
import com.zalrobex.downloadmusic.model.Song

class NowPlayingSongClickListener(private val activity: PlayerActivity) : SongOnClickListener {


    override fun onSongClick(song: Song, songPos: Int) {
        activity.nowPlayingAdapter.setIndexSongPlayer(song, songPos)
        activity.musicPlayerService?.songPos = songPos
        activity.musicPlayerService?.setDataSource("")
    }


}
