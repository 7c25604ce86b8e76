package com.zalrobex.downloadmusic.service

import com.androidnetworking.AndroidNetworking
import com.androidnetworking.error.ANError
import com.androidnetworking.interfaces.JSONObjectRequestListener
import com.zalrobex.downloadmusic.bus.PareSongDone
import com.zalrobex.downloadmusic.model.VideoFromSearch
import org.greenrobot.eventbus.EventBus
import org.json.JSONObject

/**
 * Asks the search service for the audio address of a search result (its link answers
 * {"url": ...}) and posts PareSongDone with it, or a failed PareSongDone when it can't be had.
 */
class PareAudioUrl(private val videoFromSearch: VideoFromSearch?) : Runnable {

    override fun run() {
        val link = videoFromSearch?.link
        if (link == null) {
            EventBus.getDefault().postSticky(PareSongDone(false, ""))
            return
        }
        AndroidNetworking.get(link).build().getAsJSONObject(object : JSONObjectRequestListener {
            override fun onResponse(response: JSONObject) {
                val url = response.optString("url")
                EventBus.getDefault().postSticky(PareSongDone(url.isNotEmpty(), url))
            }

            override fun onError(anError: ANError?) {
                EventBus.getDefault().postSticky(PareSongDone(false, ""))
            }
        })
    }
}
