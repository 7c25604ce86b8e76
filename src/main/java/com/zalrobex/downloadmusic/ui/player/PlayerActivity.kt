/*
 * Binds to MusicPlayerService while visible. On connect it gives the service this screen's views
 * and a NowPlayingAdapter over the service's own lstAudio, then asks it to fill them. onStop nulls
 * every one of those references before unbinding. The Shuffle and Loop buttons only change stored
 * preferences and relabel themselves, while the download button saves the service's current url
 * with FileDownloader. The screen finishes itself when a StopService event arrives.
 */
package com.zalrobex.downloadmusic.ui.player

import android.app.Dialog
import android.content.ComponentName
import android.content.ServiceConnection
import android.os.Bundle
import android.os.Environment
import android.os.IBinder
import android.view.View
import android.view.Window
import android.webkit.MimeTypeMap
import android.widget.Button
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.akexorcist.roundcornerprogressbar.RoundCornerProgressBar
import com.liulishuo.filedownloader.FileDownloader
import com.zalrobex.downloadmusic.R
import com.zalrobex.downloadmusic.adapter.NowPlayingAdapter
import com.zalrobex.downloadmusic.bus.StopService
import com.zalrobex.downloadmusic.service.MusicPlayerService
import com.zalrobex.downloadmusic.utils.PreferenceUtils
import com.zalrobex.tiktokdownloadvideo.base.BaseActivity
import java.io.File
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * The full player: the playing song, its time and seek bar, the controls, the visualizer, the
 * now-playing list, the Shuffle and Loop settings and the download of an online song.
 */
class PlayerActivity : BaseActivity() {
    var musicPlayerService: MusicPlayerService? = null
    var mBound: Boolean = false
    lateinit var nowPlayingAdapter: NowPlayingAdapter
    /**
     * The latest download dialog. Each downloadSong call replaces it.
     */
    var dialogDownload: Dialog? = null
    /**
     * Set first in onCreate, before any click listener that reads it can run.
     */
    lateinit var pref: PreferenceUtils

    /**
     * On connect, hands the service this screen's views and has it fill them.
     */
    val connection = object : ServiceConnection {
        override fun onServiceConnected(className: ComponentName, service: IBinder) {
            musicPlayerService = (service as MusicPlayerService.MusicServiceBinder).service
            mBound = true
            musicPlayerService?.let { s ->
                nowPlayingAdapter = NowPlayingAdapter(s.lstAudio, NowPlayingSongClickListener(this@PlayerActivity),
                    ScrollToPositionListener(this@PlayerActivity))
                findViewById<RecyclerView>(R.id.rvNowPlaying).adapter = nowPlayingAdapter
                s.nowPlayingAdapter = nowPlayingAdapter
                s.tvTitle = findViewById(R.id.tvTitle)
                s.tvArtist = findViewById(R.id.tvArtist)
                s.tvTimePlaying = findViewById(R.id.tvTimePlaying)
                s.tvDuration = findViewById(R.id.tvDuration)
                s.sbPlayer = findViewById(R.id.sbPlayer)
                s.btnPlayPause = findViewById(R.id.btnPlayPause)
                s.loadingView = findViewById(R.id.loadingView)
                s.btnDownload = findViewById(R.id.btnDownload)
                s.visualizerFullView = findViewById(R.id.visualizerFullView)
                // Called last, after every view has been assigned.
                s.initDataPlayerActivity()
            }
        }

        override fun onServiceDisconnected(arg0: ComponentName) {
            mBound = false
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_player)
        pref = PreferenceUtils(this)
        // Registered in onCreate and unregistered in onDestroy, so StopService still closes the
        // screen while it is stopped.
        EventBus.getDefault().register(this)
        findViewById<RecyclerView>(R.id.rvNowPlaying).layoutManager = LinearLayoutManager(this)
        findViewById<SeekBar>(R.id.sbPlayer).setOnSeekBarChangeListener(ProgressSeekListener(this))
        findViewById<View>(R.id.btnPlayPause).setOnClickListener { onToggleClick() }
        findViewById<View>(R.id.btnNext).setOnClickListener { onNextClick() }
        findViewById<View>(R.id.btnPrive).setOnClickListener { onPriveClick() }
        findViewById<View>(R.id.btnNowPlaying).setOnClickListener(NowPlayingToggleListener(this))
        findViewById<View>(R.id.btnDownload).setOnClickListener { downloadSong() }
        findViewById<View>(R.id.btnShuffle).setOnClickListener {
            // Flips the stored boolean, then relabels both buttons from the preferences.
            pref.put("Shuffle", !pref.getValueBoolean("Shuffle"))
            showModes()
        }
        findViewById<View>(R.id.btnLoop).setOnClickListener {
            // Steps through LOOP_MODES and wraps: 0 to 1, 1 to 999, 999 to 0. A stored value
            // missing from the list gives indexOf -1, so the next value is at index 0, which is 0.
            pref.put("Loop", LOOP_MODES[(LOOP_MODES.indexOf(pref.getValueInt("Loop")) + 1) % LOOP_MODES.size])
            showModes()
        }
        showModes()
    }

    private fun showModes() {
        findViewById<Button>(R.id.btnShuffle).text =
            resources.getStringArray(R.array.shuffle_modes)[if (pref.getValueBoolean("Shuffle")) 1 else 0]
        findViewById<Button>(R.id.btnLoop).text =
            resources.getStringArray(R.array.loop_modes)[LOOP_MODES.indexOf(pref.getValueInt("Loop"))]
    }

    /**
     * Downloads the playing online song's address into the music folder, named after the song,
     * showing the progress in dialogDownload.
     */
    private fun downloadSong() {
        // Before the service is bound, the button does nothing.
        val s = musicPlayerService ?: return
        val dialog = Dialog(this)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.dialog_download)
        // Back presses and taps outside don't close the dialog. Only its dismiss button is wired
        // to act.
        dialog.setCancelable(false)
        dialog.findViewById<View>(R.id.btnDismiss).setOnClickListener(DownloadDismissClickListener(this))
        dialogDownload = dialog
        // A result without a title, or no result at all, is named with the songs string.
        val title = s.videoFromSearch?.title ?: getString(R.string.songs)
        // The extension comes from the address. For example, a url ending in /track.m4a keeps m4a,
        // while one ending in /stream has none and gets mp3.
        val extension = MimeTypeMap.getFileExtensionFromUrl(s.url).ifEmpty { "mp3" }
        val folder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC)
        folder.mkdirs()
        // Characters that file names can't hold become underscores. For example, Rock/Pop: Live
        // becomes Rock_Pop_ Live.mp3.
        val path = File(folder, title.replace(Regex("[\\\\/:*?\"<>|]"), "_") + "." + extension).absolutePath
        // FileDownloader was set up in BaseApplication.onCreate. The listener is given the
        // dialog's views, the search result, the path and the title.
        FileDownloader.getImpl().create(s.url).setPath(path).setListener(
            DownloadProgressListener(
                this, dialog.findViewById<TextView>(R.id.tvContent),
                dialog.findViewById<RoundCornerProgressBar>(R.id.pbDownload),
                dialog.findViewById<TextView>(R.id.tvProgress), s.videoFromSearch, path, title
            )
        ).start()
        dialog.show()
    }

    fun showMessage(msg: String?) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onStopService(event: StopService) {
        finish()
    }

    override fun onResume() {
        bindService(connection)
        super.onResume()
    }

    override fun onStop() {
        // The service outlives this screen, so these references are cleared before unbinding. This
        // keeps it from updating or holding the views of a stopped activity.
        musicPlayerService?.apply {
            tvTitle = null
            tvArtist = null
            tvTimePlaying = null
            tvDuration = null
            sbPlayer = null
            btnPlayPause = null
            loadingView = null
            btnDownload = null
            visualizerFullView = null
            nowPlayingAdapter = null
        }
        unbindServicePlayMusic(mBound, connection)
        super.onStop()
    }

    override fun onDestroy() {
        EventBus.getDefault().unregister(this)
        super.onDestroy()
    }

    companion object {
        /** The Loop preference's values: 0 stops at the ends of the list, 1 repeats, 999 wraps. */
        private val LOOP_MODES = listOf(0, 1, 999)
    }
}
