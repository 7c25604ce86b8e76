/*
 * Formats a duration in milliseconds as a zero-padded clock string.
 */
package com.zalrobex.downloadmusic.utils

object AppUtils {
    @JvmStatic
    fun convertDuration(duration: Long): String {
        var out: String? = null
        val sec = duration / 1000 % 60
        val min = duration / (60 * 1000) % 60
        val hour = duration / (60 * 60 * 1000)
        if (sec < 10) {
            out = "0$sec"
        } else out = sec.toString()
        val out_min: String?
        out_min = if (min < 10) {
            "0$min"
        } else min.toString()
        val out_hour: String?
        out_hour = if (hour < 10) {
            "0$hour"
        } else {
            hour.toString()
        }
        return if (hour == 0L) {
            "$out_min:$out"
        } else "$out_hour:$out_min:$out"
    }
}
