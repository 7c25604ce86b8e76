/*
 * Callback for a tapped song and its position in the list.
 */
package com.zalrobex.downloadmusic.listener

import com.zalrobex.downloadmusic.model.Song

interface SongOnClickListener {
    fun onSongClick(song: Song, songPos: Int)
}
