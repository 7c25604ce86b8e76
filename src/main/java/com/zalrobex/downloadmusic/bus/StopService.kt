package com.zalrobex.downloadmusic.bus

/**
 * Posted when MusicPlayerService stops playing and clears its notification.
 */
class StopService(val isStop: Boolean)
