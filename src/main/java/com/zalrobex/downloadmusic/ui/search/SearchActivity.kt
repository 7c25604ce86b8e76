/*
 * Sends the typed query to the search server and lists the titles of the results it returns. A tap
 * picks results[position], because the list rows are built from results in the same order. Playing
 * doesn't go through the bound service: it sends a start command with the online set-data action
 * and the result as a Parcelable extra, then opens PlayerActivity. While visible, the screen stays
 * bound so that its mini player, handed over on connect, can be filled by the service.
 */
package com.zalrobex.downloadmusic.ui.search

import android.content.ComponentName
import android.content.Intent
import android.content.ServiceConnection
import android.net.Uri
import android.os.Bundle
import android.os.IBinder
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.ListView
import android.widget.Toast
import com.androidnetworking.AndroidNetworking
import com.androidnetworking.error.ANError
import com.androidnetworking.interfaces.JSONObjectRequestListener
import com.zalrobex.downloadmusic.R
import com.zalrobex.downloadmusic.model.VideoFromSearch
import com.zalrobex.downloadmusic.service.MusicPlayerService
import com.zalrobex.downloadmusic.ui.player.PlayerActivity
import com.zalrobex.downloadmusic.widget.PlayerView
import com.zalrobex.tiktokdownloadvideo.base.BaseActivity
import org.json.JSONObject

/**
 * Searches the online service for songs; a tap plays the result online and opens the player.
 */
class SearchActivity : BaseActivity() {
    var musicPlayerService: MusicPlayerService? = null
    var mBound: Boolean = false
    val results = ArrayList<VideoFromSearch>()

    val connection = object : ServiceConnection {
        override fun onServiceConnected(className: ComponentName, service: IBinder) {
            musicPlayerService = (service as MusicPlayerService.MusicServiceBinder).service
            mBound = true
            // The mini player and its progress bar are handed over before initDataSearchActivity,
            // so that call has views to fill.
            musicPlayerService?.let { s ->
                val playerView = findViewById<PlayerView>(R.id.playerViewSearch)
                s.playerViewSearch = playerView
                s.pbControlSearch = playerView.pbPlayerView()
            }
            musicPlayerService?.initDataSearchActivity()
        }

        override fun onServiceDisconnected(arg0: ComponentName) {
            mBound = false
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_search)
        findViewById<Button>(R.id.btnSearch).setOnClickListener { search() }
        // Positions index results, which lines up with the rows only because the adapter is
        // rebuilt from results after each fill.
        findViewById<ListView>(R.id.lvResult).setOnItemClickListener { _, _, position, _ -> play(results[position]) }
        findViewById<PlayerView>(R.id.playerViewSearch).setOnClickConTrolListener(this, this)
    }

    private fun search() {
        val query = findViewById<EditText>(R.id.edtSearch).text.toString().trim()
        // A blank or all-space query shows a message and sends no request.
        if (query.isEmpty()) {
            showMessage(getString(R.string.empty_query))
            return
        }
        // The query is URL-encoded and appended to the search_server address. For example, lo fi
        // becomes /search?q=lo%20fi.
        val address = getString(R.string.search_server) + "/search?q=" + Uri.encode(query)
        AndroidNetworking.get(address).build().getAsJSONObject(object : JSONObjectRequestListener {
            override fun onResponse(response: JSONObject) {
                // The old results are cleared only once a response arrives, so a failed request
                // keeps the previous list.
                results.clear()
                val items = response.getJSONArray("items")
                for (i in 0 until items.length()) {
                    val item = items.getJSONObject(i)
                    results.add(VideoFromSearch(item.getString("title"), item.getString("link")))
                }
                // A new adapter over the titles replaces the old one, in the same order as
                // results.
                findViewById<ListView>(R.id.lvResult).adapter =
                    ArrayAdapter(this@SearchActivity, android.R.layout.simple_list_item_1, results.map { it.title })
            }

            override fun onError(anError: ANError?) {
                showMessage(getString(R.string.error))
            }
        })
    }

    private fun play(videoFromSearch: VideoFromSearch) {
        val intent = Intent(this, MusicPlayerService::class.java)
        intent.action = "com.zalrobex.downloadmusic.action_setdata_online"
        // The extra's key is the action string itself. VideoFromSearch is Parcelable, so it can
        // travel in the Intent.
        intent.putExtra("com.zalrobex.downloadmusic.action_setdata_online", videoFromSearch)
        startService(intent)
        // The player opens right after the start command is sent, without waiting for the service
        // to act on it.
        startActivity(Intent(this, PlayerActivity::class.java))
    }

    fun showMessage(msg: String) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
    }

    override fun onResume() {
        // mBound is set only on connect, and it guards the unbind in onStop.
        bindService(connection)
        super.onResume()
    }

    override fun onStop() {
        unbindServicePlayMusic(mBound, connection)
        super.onStop()
    }
}
