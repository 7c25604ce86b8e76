/*
 * Reads the device's music from MediaStore into songs once, in onCreate, and shows that list
 * through NowPlayingAdapter. While the screen is visible it stays bound to MusicPlayerService. A
 * tap hands the service a copy of the list and the tapped position, sets it to offline mode, sends
 * the offline start command and calls setDataSource directly. Until the connection is made,
 * musicPlayerService is null and taps do nothing.
 */
package com.zalrobex.downloadmusic.ui.library

import android.content.ComponentName
import android.content.ServiceConnection
import android.os.Bundle
import android.os.IBinder
import android.provider.MediaStore
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.zalrobex.downloadmusic.R
import com.zalrobex.downloadmusic.adapter.NowPlayingAdapter
import com.zalrobex.downloadmusic.listener.SongOnClickListener
import com.zalrobex.downloadmusic.model.Song
import com.zalrobex.downloadmusic.service.MusicPlayerService
import com.zalrobex.downloadmusic.widget.PlayerView
import com.zalrobex.tiktokdownloadvideo.base.BaseActivity

/**
 * The songs on the device, as MediaStore lists them; a tap plays the list from that song.
 */
class LibraryActivity : BaseActivity(), SongOnClickListener {
    var musicPlayerService: MusicPlayerService? = null
    var mBound: Boolean = false
    val songs = ArrayList<Song>()

    val connection = object : ServiceConnection {
        override fun onServiceConnected(className: ComponentName, service: IBinder) {
            musicPlayerService = (service as MusicPlayerService.MusicServiceBinder).service
            mBound = true
            musicPlayerService?.let { s ->
                val playerView = findViewById<PlayerView>(R.id.playerViewLibrary)
                // The mini player and its progress bar are handed to the service before
                // initDataLibraryActivity, so that call has views to fill.
                s.libraryPlayerView = playerView
                s.pbControlLibrary = playerView.pbPlayerView()
            }
            musicPlayerService?.initDataLibraryActivity()
        }

        override fun onServiceDisconnected(arg0: ComponentName) {
            mBound = false
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_library)
        // The list is filled before the adapter is built, so the adapter shows it at once. The
        // query runs on the main thread.
        loadSongs()
        val rvLibrary = findViewById<RecyclerView>(R.id.rvLibrary)
        rvLibrary.layoutManager = LinearLayoutManager(this)
        rvLibrary.adapter = NowPlayingAdapter(songs, this) { rvLibrary.smoothScrollToPosition(it) }
        findViewById<PlayerView>(R.id.playerViewLibrary).setOnClickConTrolListener(this, this)
    }

    private fun loadSongs() {
        val projection = arrayOf(
            MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.ARTIST,
            MediaStore.Audio.Media.ALBUM_ID, MediaStore.Audio.Media.DATA
        )
        // Only rows flagged as music are read, sorted by title. A null cursor leaves the list
        // empty.
        contentResolver.query(
            MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, projection,
            MediaStore.Audio.Media.IS_MUSIC + " != 0", null, MediaStore.Audio.Media.TITLE
        )?.use { cursor ->
            while (cursor.moveToNext()) {
                // Column indexes 0 to 3 follow the projection's order, so the two must change
                // together.
                songs.add(Song(cursor.getString(0), cursor.getString(1), cursor.getLong(2), cursor.getString(3)))
            }
        }
    }

    override fun onSongClick(song: Song, songPos: Int) {
        musicPlayerService?.let {
            // The copy means later changes to this screen's list don't reach the list the service
            // holds.
            it.lstAudio = ArrayList(songs)
            it.songPos = songPos
            // The service reads the mode in setDataSource, before the start command reaches it.
            it.IS_ONLINE = false
            startActionService("com.zalrobex.downloadmusic.action_setdata_ofline")
            it.setDataSource("")
        }
    }

    override fun onResume() {
        // The screen binds in onResume and unbinds in onStop. unbindServicePlayMusic unbinds only
        // when mBound is true, and mBound is set only on connect.
        bindService(connection)
        super.onResume()
    }

    override fun onStop() {
        unbindServicePlayMusic(mBound, connection)
        super.onStop()
    }
}
