package com.zalrobex.downloadmusic.bus

/**
 * Posted by PareAudioUrl: whether the audio address of the online song was found, and that address.
 */
class PareSongDone(val isSuccess: Boolean, val url: String)
