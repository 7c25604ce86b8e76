package com.zalrobex.downloadmusic.model

/**
 * A song on the device, as MediaStore lists it.
 */
class Song(val title: String?, val artist: String?, val albumId: Long, val mSongPath: String?)
