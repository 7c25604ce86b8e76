/*
 * Runs a bound, foreground music service that plays either a local track list or a single online
 * item, always through one ExoPlayer instance at a time. Commands arrive through intents to
 * onStartCommand, notification broadcasts caught by BroadcastControl, EventBus Control and
 * PareSongDone events, and headset or audio-focus callbacks; they all end in next, prive,
 * toglePlay, stopSong or setDataSource. setDataSource releases any existing player and builds a
 * fresh one whose listener refreshes every attached screen once per ready state. Screens attach
 * widgets through the public nullable fields, and four self-rescheduling runnables poll the player
 * each second to move the progress bars. IS_ONLINE decides whether track data comes from
 * videoFromSearch or from lstAudio at songPos.
 */
package com.zalrobex.downloadmusic.service

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.ContentUris
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.drawable.Drawable
import android.media.AudioManager
import android.media.audiofx.Visualizer
import android.net.Uri
import android.os.Binder
import android.os.Build
import android.os.IBinder
import android.util.Log
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast
import androidx.core.app.NotificationCompat
import com.airbnb.lottie.LottieAnimationView
import com.akexorcist.roundcornerprogressbar.RoundCornerProgressBar
import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.DefaultLoadControl
import com.google.android.exoplayer2.DefaultRenderersFactory
import com.google.android.exoplayer2.ExoPlaybackException
import com.google.android.exoplayer2.ExoPlayerFactory
import com.google.android.exoplayer2.LoadControl
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.source.ExtractorMediaSource
import com.google.android.exoplayer2.source.MediaSource
import com.google.android.exoplayer2.source.dash.DashMediaSource
import com.google.android.exoplayer2.source.hls.HlsMediaSource
import com.google.android.exoplayer2.source.smoothstreaming.SsMediaSource
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector
import com.google.android.exoplayer2.trackselection.ExoTrackSelection
import com.google.android.exoplayer2.upstream.DataSource
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory
import com.google.android.exoplayer2.util.EventLogger
import com.google.android.exoplayer2.util.Util
import com.zalrobex.downloadmusic.R
import com.zalrobex.downloadmusic.adapter.NowPlayingAdapter
import com.zalrobex.downloadmusic.base.BaseApplication
import com.zalrobex.downloadmusic.bus.Control
import com.zalrobex.downloadmusic.bus.PareSongDone
import com.zalrobex.downloadmusic.bus.StopService
import com.zalrobex.downloadmusic.model.Song
import com.zalrobex.downloadmusic.model.VideoFromSearch
import com.zalrobex.downloadmusic.ui.player.PlayerActivity
import com.zalrobex.downloadmusic.utils.AppUtils
import com.zalrobex.downloadmusic.utils.PreferenceUtils
import com.zalrobex.downloadmusic.widget.PlayerView
import com.zalrobex.visualizer.view.VisualizerFullView
import com.zalrobex.visualizer.view.VisualizerManager
import java.io.File
import java.util.Random
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class MusicPlayerService : Service() {
    /**
     * Polling period in milliseconds for the four progress runnables; each one reposts itself with
     * this delay, so the bars advance once per second.
     */
    private val mInterval = 1000
    private lateinit var pref: PreferenceUtils
    val name: CharSequence = "MusicPlayer"
    val NOTIFICATION_ID = 152999
    val CHANNEL_NOTIFICATION_ID = "com.example.downloadmusic"
    /**
     * Selects the data model for every display and command. When true, videoFromSearch and the
     * resolved url drive playback, and next and prive only show a toast. When false,
     * lstAudio[songPos] is played from its file path.
     */
    var IS_ONLINE = false

    /**
     * Binding returns this binder, whose service property hands the caller the live service
     * instance, so callers set the widget fields and call methods on it directly rather than
     * sending messages.
     */
    private val mBinder: IBinder = MusicServiceBinder()
    inner class MusicServiceBinder : Binder() {
        val service: MusicPlayerService get() = this@MusicPlayerService
    }

    override fun onBind(intent: Intent?): IBinder? {
        return mBinder
    }

    private var notificationManager: NotificationManager? = null
    var mBuilder: NotificationCompat.Builder? = null

    /**
     * Set only by showNotification and cleared only by the stop action. It marks that the
     * foreground notification is up and also gates the focus and headset receivers, so neither of
     * them toggles playback before a notification has been shown.
     */
    var isServiceRunning = false
    private lateinit var mediaControlReceiver:ComponentName
    var audioManager: AudioManager? = null
    /**
     * Offline playlist indexed by songPos; the online and stop actions clear it.
     */
    var lstAudio: ArrayList<Song> = ArrayList()
    /**
     * Three mini player views, each paired with the progress bar of the same suffix below. Each
     * initData*Activity method fills one pair, and every access null-checks them, so any of them
     * can be left null.
     */
    var playerViewSearch: PlayerView? = null
    var mainPlayerView: PlayerView? = null
    var libraryPlayerView: PlayerView? = null

    var pbControlSearch: RoundCornerProgressBar? = null
    var pbControlMain: RoundCornerProgressBar? = null
    var pbControlLibrary: RoundCornerProgressBar? = null

     /**
      * Widgets of the full player screen. initDataPlayerActivity and mProgressSmall update them,
      * and showLoading acts only while loadingView is set.
      */
     var sbPlayer: SeekBar? = null
     var tvTimePlaying: TextView? = null
     var tvDuration: TextView? = null
     var loadingView: LottieAnimationView? = null
     var btnDownload: ImageView? = null
     var tvTitle: TextView? = null
     var tvArtist: TextView? = null
     var btnPlayPause: ImageButton? = null
     var visualizerFullView: VisualizerFullView? = null
     var nowPlayingAdapter: NowPlayingAdapter? = null

    /**
     * The online item. onStartCommand sets it from the intent extra and clears it when switching
     * to offline mode.
     */
    var videoFromSearch: VideoFromSearch? = null

    var songPos = 0
    /**
     * Returns null for an empty list, otherwise lstAudio[songPos]. Nothing clamps the index here,
     * so code that shrinks or replaces the list must keep songPos inside its bounds.
     */
    fun getCurrent(): Song? {
        return if (lstAudio.isEmpty()) null else lstAudio[songPos]
    }
    private lateinit var broadcastControl: BroadcastControl
    /**
     * Last plug state seen by headsetListener. It starts false, so an unplug event that arrives
     * before any plug event is ignored.
     */
    private var headsetConnected = false

    /**
     * Registers every input before any command arrives: EventBus, the notification action
     * broadcasts, the media button receiver component and the headset plug broadcast. Because both
     * subscriptions are sticky, EventBus delivers the last posted PareSongDone and Control during
     * this call. onDestroy undoes each registration made here.
     */
    override fun onCreate() {
        super.onCreate()
        EventBus.getDefault().register(this)
        pref = PreferenceUtils(this)
        audioManager = applicationContext.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        broadcastControl = BroadcastControl()
        // These four action strings match the intents built in showNotification, so notification
        // buttons reach BroadcastControl through this filter.
        var filter = IntentFilter()
        filter.apply {
            addAction("com.zalrobex.downloadmusic.action_next")
            addAction("com.zalrobex.downloadmusic.action_prive")
            addAction("com.zalrobex.downloadmusic.action_togle")
            addAction("com.zalrobex.downloadmusic.action_stop")
        }
        registerReceiver(broadcastControl,filter)
        mediaControlReceiver = ComponentName(packageName, MediaControlButtonReceiver::class.java.name)
        audioManager!!.registerMediaButtonEventReceiver(mediaControlReceiver)
        // ACTION_HEADSET_PLUG is a sticky broadcast, so the current state arrives right after
        // registering. At that moment no player exists yet, so the receiver only records
        // headsetConnected.
        filter = IntentFilter(Intent.ACTION_HEADSET_PLUG)
        registerReceiver(headsetListener,filter)
    }

    /**
     * stopSong runs first, so the player is released before the visualizer attached to its audio
     * session. Audio focus, the media button receiver, EventBus and both broadcast receivers are
     * then released in turn.
     */
    override fun onDestroy() {
        super.onDestroy()
        stopSong()
        VisualizerManager.mVisualizerUtil.mVisualizer?.release()
        VisualizerManager.mVisualizerUtil.mVisualizer = null
        audioManager!!.abandonAudioFocus(afChangeListener)
        audioManager!!.unregisterMediaButtonEventReceiver(mediaControlReceiver)
        EventBus.getDefault().unregister(this)
        unregisterReceiver(broadcastControl)
        unregisterReceiver(headsetListener)
    }


    private var trackSelector: DefaultTrackSelector? = null
    private var trackSelectorParameters: DefaultTrackSelector.Parameters? = null
    private var mediaSource: MediaSource? = null
    var mExoPlayer: SimpleExoPlayer? = null
    private var dataSourceFactory: DataSource.Factory? = null
    /**
     * Guards the one-time screen and notification refresh in STATE_READY. Buffering, the end of a
     * track and a new source clear it, so the refresh repeats after each rebuffer but not on later
     * ready callbacks such as play and pause changes.
     */
    private var durationSet = false
    /**
     * Picks the source factory from the type ExoPlayer infers from the URI. For example, a URI
     * ending in .m3u8 gives TYPE_HLS, while a local .mp3 path gives TYPE_OTHER and goes to
     * ExtractorMediaSource. Every factory reads through dataSourceFactory, so setDataSource must
     * build that first. The else branch throws, and setDataSource's try block catches and prints
     * the exception.
     */
    fun buildMediaSource(uri: Uri): MediaSource {
        val type = Util.inferContentType(uri, null)
        return when (type) {
            C.TYPE_DASH -> DashMediaSource.Factory(dataSourceFactory)
                .createMediaSource(uri)
            C.TYPE_SS -> SsMediaSource.Factory(dataSourceFactory)
                .createMediaSource(uri)
            C.TYPE_HLS -> HlsMediaSource.Factory(dataSourceFactory)
                .createMediaSource(uri)
            C.TYPE_OTHER -> ExtractorMediaSource.Factory(dataSourceFactory)
                .createMediaSource(uri)
            else -> {
                throw IllegalStateException("Unsupported type: $type")
            }
        }
    }


    /**
     * Fills the library mini player with the item for the current mode, then starts its progress
     * loop and sets the bar from the player. Example: with duration 215000 ms, position 60000 and
     * buffered 90000, the bar gets max 215000f, progress 60000f and secondary 90000f. With no
     * player the view is hidden, and the runnable finds no player and does not repost.
     */
    fun initDataLibraryActivity() {
        if (libraryPlayerView != null) {
            if (IS_ONLINE) {
                if (videoFromSearch != null && libraryPlayerView != null) {
                    libraryPlayerView!!.initDataView(videoFromSearch)
                }
            } else if (getCurrent() != null) {
                if (libraryPlayerView != null) libraryPlayerView!!.initDataView(getCurrent())
            }
            mProgressControlLibrary.run()
            if (pbControlLibrary != null) pbControlLibrary!!.postDelayed(mProgressControlLibrary, mInterval.toLong())
            if (mExoPlayer != null) {
                if (libraryPlayerView != null) libraryPlayerView!!.setPlayerState(isPlaying)
                if (libraryPlayerView != null) libraryPlayerView!!.visibility = View.VISIBLE
                if (pbControlLibrary != null) pbControlLibrary!!.max =
                    (if (mExoPlayer != null) mExoPlayer!!.duration else 0).toFloat()
                if (pbControlLibrary != null) pbControlLibrary!!.progress = (if (mExoPlayer != null)
                    mExoPlayer!!.currentPosition else 0).toFloat()
                if (pbControlLibrary != null) pbControlLibrary!!.secondaryProgress = (if (mExoPlayer != null)
                    mExoPlayer!!.bufferedPosition else 0).toFloat()
            } else {
                if (libraryPlayerView != null) libraryPlayerView!!.visibility = View.GONE
            }
        }
    }

    /**
     * Same steps as the library version, applied to mainPlayerView and pbControlMain. The view is
     * set to GONE when no player exists, so a stopped service shows no mini player on this screen.
     */
    fun initDataMainActivity() {
        if (mainPlayerView != null) {
            if (IS_ONLINE) {
                if (videoFromSearch != null && mainPlayerView != null) {
                    mainPlayerView!!.initDataView(videoFromSearch)
                }
            } else if (getCurrent() != null) {
                if (mainPlayerView != null) mainPlayerView!!.initDataView(getCurrent())
            }
            mProgressControlMain.run()
            if (pbControlMain != null) pbControlMain!!.postDelayed(mProgressControlMain, mInterval.toLong())
            if (mExoPlayer != null) {
                if (mainPlayerView != null) mainPlayerView!!.setPlayerState(isPlaying)
                if (mainPlayerView != null) mainPlayerView!!.visibility = View.VISIBLE
                if (pbControlMain != null) pbControlMain!!.max =
                    (if (mExoPlayer != null) mExoPlayer!!.duration else 0).toFloat()
                if (pbControlMain != null) pbControlMain!!.progress = (if (mExoPlayer != null)
                    mExoPlayer!!.currentPosition else 0).toFloat()
                if (pbControlMain != null) pbControlMain!!.secondaryProgress = (if (mExoPlayer != null)
                    mExoPlayer!!.bufferedPosition else 0).toFloat()
            } else {
                if (mainPlayerView != null) mainPlayerView!!.visibility = View.GONE
            }
        }
    }
    /**
     * Stream URL from the last successful PareSongDone. initDataPlayerActivity shows the download
     * button only when it is non-empty, and the offline action resets it to empty.
     */
    var url = ""

    /**
     * Refreshes the full player screen, gated on tvTitle being attached. Texts fall back to string
     * resources when there is no data; an empty lstAudio, for example, gives the songs and
     * tit_artist strings. With a player, it rebuilds the visualizer on the player's audio session,
     * copies the position into the seek bar and sets the play/pause image from playWhenReady. It
     * then syncs the now-playing list and starts mProgressSmall.
     */
    fun initDataPlayerActivity() {
        if (tvTitle != null) {
            if (IS_ONLINE) {
                tvTitle!!.text = if (videoFromSearch != null) videoFromSearch!!.title else null
                if (tvArtist != null) tvArtist!!.text = getString(R.string.unknow)
            } else {
                tvTitle!!.text =if (lstAudio.isNotEmpty()) lstAudio[songPos].title else getString(R.string.songs)
                if (tvArtist != null) tvArtist!!.text =
                    if (lstAudio.isNotEmpty()) lstAudio[songPos].artist else getString(R.string.tit_artist)
            }
            if (tvDuration != null) tvDuration!!.text =
                AppUtils.convertDuration(if (mExoPlayer != null) mExoPlayer!!.duration else 0)
            if (tvTimePlaying != null) tvTimePlaying!!.text =
                AppUtils.convertDuration(if (mExoPlayer != null) mExoPlayer!!.currentPosition else 0)
            // The session id belongs to this player instance. setDataSource creates a new player
            // for every track, so the visualizer has to be rebuilt each time to follow the current
            // one.
            if (mExoPlayer != null) {
                val sessionId = mExoPlayer!!.audioSessionId
                val fullView = visualizerFullView
                Log.e("Sesion ID", "" + sessionId)
                // Release the previous visualizer and attach a new one to the current audio session
                val visualizerManager = VisualizerManager.mVisualizerUtil
                Log.d("VisualizerManager", "release()")
                // The old Visualizer and equalizer are bound to the previous session, so both are
                // disabled or released and then nulled. That null is what lets the block below
                // create a fresh Visualizer.
                val oldVisualizer = visualizerManager.mVisualizer
                if (oldVisualizer != null) {
                    oldVisualizer.enabled = false
                    visualizerManager.mVisualizer.release()
                    visualizerManager.mVisualizer = null
                }
                if (visualizerManager.mEqualizer != null) {
                    Log.d("VisualizerManager", "=>equalizer for visualizer is released!!")
                    visualizerManager.mEqualizer.release()
                    visualizerManager.mEqualizer = null
                }
                Log.d("VisualizerManager", "setupView()")
                visualizerManager.mView = fullView
                if (visualizerManager.mVisualizer == null) {
                    try {
                        // If the constructor throws, mVisualizer stays null and no visualizer runs
                        // until the next refresh. A failure in the later setup steps leaves it
                        // assigned but never enabled.
                        val newVisualizer = Visualizer(sessionId)
                        visualizerManager.mVisualizer = newVisualizer
                        // Index 1 of getCaptureSizeRange is the largest capture size. Only FFT
                        // data is requested (waveform false, fft true), at half the maximum
                        // capture rate, and each frame goes to whichever view is in mView at that
                        // moment.
                        newVisualizer.captureSize = Visualizer.getCaptureSizeRange()[1]
                        visualizerManager.mVisualizer.setDataCaptureListener(object : Visualizer.OnDataCaptureListener {
                            override fun onWaveFormDataCapture(visualizer: Visualizer?, waveform: ByteArray?, samplingRate: Int) {}

                            override fun onFftDataCapture(visualizer: Visualizer?, fft: ByteArray?, samplingRate: Int) {
                                visualizerManager.mView?.updateVisualizerFFT(fft)
                            }
                        }, Visualizer.getMaxCaptureRate() / 2, false, true)
                        Log.d("VisualizerManager", "=>CaptureSizeRangeMin:" + Visualizer.getCaptureSizeRange()[0])
                        Log.d("VisualizerManager", "=>CaptureSizeRangeMax:" + Visualizer.getCaptureSizeRange()[1])
                        Log.d("VisualizerManager", "=>MaxCaptureRate:" + Visualizer.getMaxCaptureRate())
                        visualizerManager.mVisualizer.enabled = true
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
                // Reapplies the stored screen size so the new visualizer draws at the view's
                // dimensions; this is skipped while either stored dimension is still zero.
                VisualizerManager.mVisualizerUtil.mAudioManager = audioManager
                if (fullView != null) {
                    val viewType = fullView.mViewType
                    if (viewType.mSCREEN_WIDTH > 0 && viewType.mSCREEN_HEIGHT > 0) {
                        viewType.onSizeChanged(viewType.mSCREEN_WIDTH, viewType.mSCREEN_HEIGHT, viewType.mSCREEN_DENSITY)
                    }
                }
                // The seek bar works in whole milliseconds as Int, so a position of 60000 ms sets
                // progress to 60000.
                if (sbPlayer != null) sbPlayer!!.progress =
                    if (mExoPlayer != null) mExoPlayer!!.currentPosition.toInt() else 0
                if (sbPlayer != null) sbPlayer!!.max =
                    if (mExoPlayer != null) mExoPlayer!!.duration.toInt() else 0
                if (sbPlayer != null) sbPlayer!!.secondaryProgress =
                    if (mExoPlayer != null) mExoPlayer!!.bufferedPosition.toInt() else 0

                if (mExoPlayer!!.playWhenReady) {
                    if (btnPlayPause != null) btnPlayPause!!.setImageResource(R.drawable.pause_ipod)
                } else {
                    if (btnPlayPause != null) btnPlayPause!!.setImageResource(R.drawable.play_ipod)
                }
                // An empty url means there is no stream to download, which holds in offline mode
                // and before pareSong succeeds.
                if (url.isEmpty()) {
                    if (btnDownload != null) btnDownload!!.visibility = View.GONE
                } else {
                    if (btnDownload != null) btnDownload!!.visibility = View.VISIBLE
                }
            } // end if mExoPlayer
            // Tells the list adapter which row is current, passing songPos and the current song,
            // which is null when lstAudio is empty.
            if (nowPlayingAdapter != null)
                nowPlayingAdapter!!.setIndexSongPlayer(getCurrent(), songPos)

            mProgressSmall.run()
            if (sbPlayer != null) sbPlayer!!.postDelayed(mProgressSmall, mInterval.toLong())
        }
    }

    /**
     * Search screen version of the same mini player refresh, using playerViewSearch and
     * pbControlSearch.
     */
    fun initDataSearchActivity() {
        if (playerViewSearch != null) {
            if (IS_ONLINE) {
                if (videoFromSearch != null && playerViewSearch != null) {
                    playerViewSearch!!.initDataView(videoFromSearch)
                }
            } else if (getCurrent() != null) {
                if (playerViewSearch != null) playerViewSearch!!.initDataView(getCurrent())
            }
            mProgressControlSearch.run()
            if (pbControlSearch != null) pbControlSearch!!.postDelayed(mProgressControlSearch, mInterval.toLong())
            if (mExoPlayer != null) {
                if (playerViewSearch != null) playerViewSearch!!.setPlayerState(isPlaying)
                if (playerViewSearch != null) playerViewSearch!!.visibility = View.VISIBLE
                if (pbControlSearch != null) pbControlSearch!!.max =
                    (if (mExoPlayer != null) mExoPlayer!!.duration else 0).toFloat()
                if (pbControlSearch != null) pbControlSearch!!.progress = (if (mExoPlayer != null)
                    mExoPlayer!!.currentPosition else 0).toFloat()
                if (pbControlSearch != null) pbControlSearch!!.secondaryProgress = (if (mExoPlayer != null)
                    mExoPlayer!!.bufferedPosition else 0).toFloat()
            } else {
                if (playerViewSearch != null) playerViewSearch!!.visibility = View.GONE
            }
        }
    }

    /**
     * On success the player is rebuilt for event.url before the url field is stored, so the
     * download button reflects the new stream. On failure the button is hidden, an error toast
     * shows, and the current player is left untouched.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    fun pareSong(event: PareSongDone) {
        if (event.isSuccess) {
            setDataSource(event.url)
            url = event.url
            if (btnDownload != null) btnDownload!!.visibility = View.VISIBLE
        } else {
            if (btnDownload != null) btnDownload!!.visibility = View.GONE
            showMessage(getString(R.string.error))
        }
    }

    /**
     * Self-rescheduling tick for the full player. While both the player and sbPlayer exist, it
     * copies max, progress and buffer into the seek bar, reposts itself after mInterval and
     * updates both time texts. Once either one is null, the tick ends without reposting.
     * Exceptions are swallowed, and one thrown before the repost ends the loop.
     */
    private val mProgressSmall: Runnable = object : Runnable {

        override fun run() {
            try {
                if (mExoPlayer != null && sbPlayer != null ) {
                    if (sbPlayer != null) sbPlayer!!.max = mExoPlayer!!.duration.toInt()
                    if (sbPlayer != null) sbPlayer!!.progress =
                        if (mExoPlayer != null) mExoPlayer!!.currentPosition.toInt() else 0
                    if (sbPlayer != null) sbPlayer!!.secondaryProgress =
                        if (mExoPlayer != null) mExoPlayer!!.bufferedPosition.toInt() else 0
                    if (sbPlayer != null) sbPlayer!!.postDelayed(this, mInterval.toLong())
                    if (mExoPlayer != null) {
                        if (sbPlayer != null) sbPlayer!!.progress = mExoPlayer!!.currentPosition.toInt()
                    }
                    if (tvTimePlaying != null) tvTimePlaying!!.text = if (mExoPlayer != null) AppUtils.convertDuration(
                        mExoPlayer!!.currentPosition
                    ) else null
                    if (tvDuration != null) tvDuration!!.text = if (mExoPlayer != null) AppUtils.convertDuration(
                        mExoPlayer!!.duration
                    ) else null
                }
            } catch (e: Exception) {
            }
        }
    }

    /**
     * Same polling loop for the search mini bar, in float units. stopSong and the pause branch of
     * toglePlay remove it from the bar's queue.
     */
    private val mProgressControlSearch: Runnable = object : Runnable {

        override fun run() {
            try {
                if (mExoPlayer != null && pbControlSearch != null) {
                    if (pbControlSearch != null) pbControlSearch!!.max =
                        (if (mExoPlayer != null) mExoPlayer!!.duration else 0).toFloat()
                    if (pbControlSearch != null) pbControlSearch!!.progress = (if (mExoPlayer != null)
                        mExoPlayer!!.currentPosition else 0).toFloat()
                    if (pbControlSearch != null) pbControlSearch!!.secondaryProgress = (if (mExoPlayer != null)
                        mExoPlayer!!.bufferedPosition else 0).toFloat()
                    if (pbControlSearch != null) pbControlSearch!!.postDelayed(this, mInterval.toLong())
                    if (mExoPlayer != null) {
                        if (pbControlSearch != null) pbControlSearch!!.progress = mExoPlayer!!.currentPosition.toFloat()
                    }
                }
            } catch (e: Exception) {
            }
        }
    }

    /**
     * Polling loop for the main screen bar, with the same rules as the search loop.
     */
    private val mProgressControlMain: Runnable = object : Runnable {

        override fun run() {
            try {
                if (mExoPlayer != null && pbControlMain != null) {
                    if (pbControlMain != null) pbControlMain!!.max =
                        (if (mExoPlayer != null) mExoPlayer!!.duration else 0).toFloat()
                    if (pbControlMain != null) pbControlMain!!.progress = (if (mExoPlayer != null)
                        mExoPlayer!!.currentPosition else 0).toFloat()
                    if (pbControlMain != null) pbControlMain!!.secondaryProgress = (if (mExoPlayer != null)
                        mExoPlayer!!.bufferedPosition else 0).toFloat()
                    if (pbControlMain != null) pbControlMain!!.postDelayed(this, mInterval.toLong())
                    if (mExoPlayer != null) {
                        if (pbControlMain != null) pbControlMain!!.progress = mExoPlayer!!.currentPosition.toFloat()
                    }
                }
            } catch (e: Exception) {
            }
        }
    }

    /**
     * Polling loop for the library screen bar, with the same rules as the search loop.
     */
    private val mProgressControlLibrary: Runnable = object : Runnable {

        override fun run() {
            try {
                if (mExoPlayer != null && pbControlLibrary != null) {
                    if (pbControlLibrary != null) pbControlLibrary!!.max =
                        (if (mExoPlayer != null) mExoPlayer!!.duration else 0).toFloat()
                    if (pbControlLibrary != null) pbControlLibrary!!.progress = (if (mExoPlayer != null)
                        mExoPlayer!!.currentPosition else 0).toFloat()
                    if (pbControlLibrary != null) pbControlLibrary!!.secondaryProgress = (if (mExoPlayer != null)
                        mExoPlayer!!.bufferedPosition else 0).toFloat()
                    if (pbControlLibrary != null) pbControlLibrary!!.postDelayed(this, mInterval.toLong())
                    if (mExoPlayer != null) {
                        if (pbControlLibrary != null) pbControlLibrary!!.progress = mExoPlayer!!.currentPosition.toFloat()
                    }
                }
            } catch (e: Exception) {
            }
        }
    }

    /**
     * Only permanent focus loss is handled; transient loss and ducking values fall through
     * unchanged. The pause goes through toglePlay so the bars, buttons and notification follow it,
     * and it runs only after showNotification and while a player exists.
     */
    private val afChangeListener =
        AudioManager.OnAudioFocusChangeListener { focusChange ->
            if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
                // Lost focus for an unbounded amount of time: pause playback
                if ( isServiceRunning && mExoPlayer != null) {
                    try {
                        if (isPlaying) toglePlay()
                    } catch (e: Exception) {
                    }
                }
            }
        }


    /**
     * Idempotent through isServiceRunning. The first call builds the channel, the four action
     * intents and the notification, then enters the foreground; later calls return at once. The
     * stop action resets the flag, so the next call builds everything again. Title and artist come
     * from the current mode; offline with an empty list, for example, they are the songs and
     * tit_artist strings.
     */
    fun showNotification(){
       if(isServiceRunning) return
        else isServiceRunning = true
        notificationManager =
                getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Notification channels exist from API 26 on. Low importance keeps the playback
        // notification from making sound.
        if(Build.VERSION.SDK_INT>= Build.VERSION_CODES.O){
            val notificationChannel = NotificationChannel(CHANNEL_NOTIFICATION_ID, name,
                    NotificationManager.IMPORTANCE_LOW)
            notificationChannel.enableVibration(false)
            notificationChannel.enableLights(true)
            notificationManager?.createNotificationChannel(notificationChannel)
        }
        val next = Intent("com.zalrobex.downloadmusic.action_next")
        val prev = Intent("com.zalrobex.downloadmusic.action_prive")
        val close = Intent("com.zalrobex.downloadmusic.action_stop")
        val togglePlay = Intent("com.zalrobex.downloadmusic.action_togle")
        // All four broadcasts share request code 0 but differ by action, so each one gets its own
        // PendingIntent.
        val playPausePendingIntent = PendingIntent.getBroadcast(this,0,togglePlay,PendingIntent.FLAG_UPDATE_CURRENT)
        val nextPendingIntent = PendingIntent.getBroadcast(this,0,next,PendingIntent.FLAG_UPDATE_CURRENT)
        val prevPendingIntent = PendingIntent.getBroadcast(this,0,prev,PendingIntent.FLAG_UPDATE_CURRENT)
        val closePendingIntent = PendingIntent.getBroadcast(this,0,close,PendingIntent.FLAG_UPDATE_CURRENT)
        // Tapping the notification reopens PlayerActivity. CLEAR_TOP together with SINGLE_TOP
        // reuses an existing instance instead of stacking a new one, and the extra marks that the
        // launch came from the notification.
        val intent = Intent(applicationContext, PlayerActivity::class.java)
        intent.action = "com.zalrobex.downloadmusic.main_open"
        intent.putExtra("com.zalrobex.downloadmusic.open_from_notification", true)
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
        val activity = PendingIntent.getActivity(this,0,intent,PendingIntent.FLAG_CANCEL_CURRENT)

        val title = if (IS_ONLINE) if(videoFromSearch!=null) videoFromSearch!!.title else null
        else
            if(lstAudio.isNotEmpty()) lstAudio[songPos].title
            else getString(R.string.songs)

        val artist = if (IS_ONLINE) getString(R.string.unknow)
        else
        if(lstAudio.isNotEmpty()) lstAudio[songPos].artist
        else getString(R.string.tit_artist)

        // Action order matters. Index 1 is the toggle whose icon toglePlay and the STATE_READY
        // handler rewrite through mActions[1], and the compact view shows indices 0, 1 and 2,
        // which leaves the close action to the expanded layout.
        mBuilder = NotificationCompat.Builder(applicationContext, CHANNEL_NOTIFICATION_ID).apply {
                setSmallIcon(R.drawable.logo)
                setShowWhen(false)
                setContentTitle(title)
                setContentText(artist)
                setSubText(getString(R.string.now_playing))
                setContentIntent(activity)
                addAction(R.drawable.noti_prive,"Prive",prevPendingIntent)
                addAction(R.drawable.noti_play,"Pause",playPausePendingIntent)
                addAction(R.drawable.noti_next,"next",nextPendingIntent)
                addAction(R.drawable.noti_close, "Pause", closePendingIntent)
            setStyle(androidx.media.app.NotificationCompat.MediaStyle().setShowActionsInCompactView(0,1,2))
        }

        startForeground(NOTIFICATION_ID, mBuilder?.build())
    }

    fun setArtWork() {
        if(IS_ONLINE){
            Glide.with(this)
                    .asBitmap().load(R.drawable.logo)
                    .into(object : CustomTarget<Bitmap?>() {
                        override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap?>?) {
                            mBuilder?.setLargeIcon(resource)
                            notificationManager?.notify(NOTIFICATION_ID, mBuilder?.build())
                        }

                        override fun onLoadCleared(placeholder: Drawable?) {}
                        override fun onLoadFailed(errorDrawable: Drawable?) {
                            mBuilder?.setLargeIcon(BitmapFactory.decodeResource(this@MusicPlayerService.resources, R.drawable.logo))
                            notificationManager?.notify(NOTIFICATION_ID, mBuilder?.build())
                        }
                    })
        } else {
            Glide.with(this)
                    .asBitmap()
                    .load(
                            getCurrent()?.let {
                                ContentUris.withAppendedId(
                                        Uri.parse("content://media/external/audio/albumart"),
                                        it.albumId
                                )
                            }
                    )
                    .into(object : CustomTarget<Bitmap?>() {
                        override fun onResourceReady(
                                resource: Bitmap,
                                transition: Transition<in Bitmap?>?
                        ) {
                            mBuilder?.setLargeIcon(resource)
                            notificationManager?.notify(NOTIFICATION_ID, mBuilder?.build())
                        }

                        override fun onLoadCleared(placeholder: Drawable?) {}
                        override fun onLoadFailed(errorDrawable: Drawable?) {
                            mBuilder?.setLargeIcon(BitmapFactory.decodeResource(this@MusicPlayerService.resources, R.drawable.logo))
                            notificationManager?.notify(NOTIFICATION_ID, mBuilder?.build())
                        }
                    })
        }
    }

    /**
     * Dispatches on the intent action, and a null intent or action falls through to START_STICKY.
     * Only the stop branch returns START_NOT_STICKY, so the system is not asked to recreate a
     * service that is killed after stopping.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val action = intent?.action
        if(intent!=null && action!=null){
            when(action){
                "com.zalrobex.downloadmusic.action_setdata_online" ->{
                    // The notification goes up before the PareAudioUrl thread starts, so the
                    // service is already in the foreground while that thread runs.
                    showNotification()
                    lstAudio.clear()
                    IS_ONLINE = true
                    videoFromSearch = intent.getParcelableExtra("com.zalrobex.downloadmusic.action_setdata_online")
                    val pareAudioUrl =
                            PareAudioUrl(videoFromSearch)
                    val thread = Thread(pareAudioUrl)
                    thread.start()
                }
                "com.zalrobex.downloadmusic.action_setdata_ofline" ->{
                    // Only switches the mode and clears the online state. Nothing plays here; a
                    // later setDataSource call reads lstAudio at songPos.
                    IS_ONLINE = false
                    videoFromSearch = null
                    url = ""
                    showNotification()
                }
                "com.zalrobex.downloadmusic.action_togle" ->{
                    toglePlay()
                }
                "com.zalrobex.downloadmusic.action_stop" ->{
                    // Releases the player and stops the polling loops, then clears the playlist
                    // and hides all three mini players, so no screen keeps showing the old track.
                    stopSong()
                    lstAudio.clear()
                    IS_ONLINE = false
                    if (playerViewSearch != null) playerViewSearch!!.visibility = View.GONE
                    if (mainPlayerView != null) mainPlayerView!!.visibility = View.GONE
                    if (libraryPlayerView != null) libraryPlayerView!!.visibility = View.GONE
                    // Teardown runs only if the notification was shown. isServiceRunning is
                    // cleared in every case, so the next showNotification rebuilds the channel and
                    // foreground state. The channel can only be deleted once out of the foreground.
                    if (isServiceRunning) {
                        stopForeground(true)
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            notificationManager?.deleteNotificationChannel(CHANNEL_NOTIFICATION_ID)
                        }
                        notificationManager?.cancel(NOTIFICATION_ID)
                        // StopService is posted sticky, so a subscriber that registers later still
                        // receives it.
                        EventBus.getDefault().postSticky(StopService(true))
                    }
                    isServiceRunning = false
                    return START_NOT_STICKY
                }
                "com.zalrobex.downloadmusic.action_next" ->{
                    next()
                }
                "com.zalrobex.downloadmusic.action_prive" ->{
                    prive()
                }
            }
        }

        return START_STICKY
    }

    /**
     * Builds a fresh player for every load. Any old player is stopped and released, then a new
     * track selector, renderers, load control and listener are created. The url parameter is used
     * only online; offline callers pass an empty string, and the file path of lstAudio[songPos] is
     * played instead. Focus is requested before prepare, and playWhenReady is set only when focus
     * is granted, so without focus the track prepares but stays paused.
     */
    fun setDataSource(url: String) {
        if (mExoPlayer != null) {
            mExoPlayer!!.stop()
            if (mExoPlayer != null) mExoPlayer!!.release()
            mExoPlayer = null
            mediaSource = null
            trackSelector = null
            durationSet = false
        }
        // buildMediaSource reads this factory, so it has to exist before the try block below runs.
        dataSourceFactory = (application as BaseApplication)
                .buildReadOnlyCacheDataSource(
                        DefaultDataSourceFactory(application,
                                (application as BaseApplication).buildHttpDataSourceFactory()
                        ), (application as BaseApplication).downloadCache
                )

        trackSelectorParameters = DefaultTrackSelector.ParametersBuilder().build()
        val trackSelectionFactory: ExoTrackSelection.Factory = AdaptiveTrackSelection.Factory()
        val renderersFactory = DefaultRenderersFactory( /*context=*/this)
        trackSelector = DefaultTrackSelector(trackSelectionFactory)
        trackSelector!!.parameters = trackSelectorParameters
        val loadControl: LoadControl = DefaultLoadControl()
        mExoPlayer = ExoPlayerFactory.newSimpleInstance(
                applicationContext,
                renderersFactory,
                trackSelector,
                loadControl
        )
        if (mExoPlayer != null) mExoPlayer!!.addAnalyticsListener(EventLogger(trackSelector))
        if (mExoPlayer != null) mExoPlayer!!.addListener(object : Player.EventListener {
            // Offline errors move on to the next track through next(). Online errors show a toast
            // and post a stop Control, which onMessageEvent turns into the stop intent.
            override fun onPlayerError(error: ExoPlaybackException) {
                showLoading(false)
                if (!IS_ONLINE) next() else {
                    showMessage(getString(R.string.error))
                    EventBus.getDefault().postSticky(Control("com.zalrobex.downloadmusic.action_stop"))
                }
            }

            override fun onPlayerStateChanged(
                    playWhenReady: Boolean,
                    playbackState: Int
            ) {
                when (playbackState) {
                    Player.STATE_BUFFERING -> {
                        durationSet = false
                        showLoading(true)
                    }
                    // Runs once per ready transition: it fills all four screens, updates the
                    // notification text and toggle icon from playWhenReady, and reloads the
                    // artwork. For example, an offline list of 3 with songPos 1 sets the title to
                    // lstAudio[1].title. durationSet then blocks repeats until the next buffering.
                    Player.STATE_READY -> {
                        if (!durationSet) {
                            initDataLibraryActivity()
                            initDataMainActivity()
                            initDataPlayerActivity()
                            initDataSearchActivity()
                            notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                            val title = if (IS_ONLINE) {
                                if(videoFromSearch!=null) videoFromSearch!!.title else null
                            } else if(lstAudio.isNotEmpty()) lstAudio[songPos].title
                            else ""

                            val artist = if (IS_ONLINE) {
                                getString(R.string.unknow)
                            } else if(lstAudio.isNotEmpty()) lstAudio[songPos].artist
                            else ""
                            if (mBuilder != null) {
                                mBuilder?.setContentTitle(title)
                                mBuilder?.setContentText(artist)
                                notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                                if (mExoPlayer != null) {
                                    if (mExoPlayer!!.playWhenReady) {
                                        if (notificationManager != null) {
                                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                                // mActions[1] is the toggle added second in
                                                // showNotification. From API 23 on its icon lives in
                                                // the IconCompat, below that in the legacy icon
                                                // field, and the notification is reposted so the
                                                // change shows.
                                                mBuilder!!.mActions[1].iconCompat?.mInt1 = R.drawable.noti_pause
                                                notificationManager!!.notify(
                                                        NOTIFICATION_ID,
                                                        mBuilder!!.build()
                                                )
                                            } else {
                                                mBuilder!!.mActions[1].icon = R.drawable.noti_pause
                                                notificationManager!!.notify(
                                                        NOTIFICATION_ID,
                                                        mBuilder!!.build()
                                                )
                                            }
                                        }
                                    } else {
                                        if (notificationManager != null) {
                                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                                mBuilder!!.mActions[1].iconCompat?.mInt1 = R.drawable.noti_play
                                                notificationManager!!.notify(
                                                        NOTIFICATION_ID,
                                                        mBuilder!!.build()
                                                )
                                            } else {
                                                mBuilder!!.mActions[1].icon = R.drawable.noti_play
                                                notificationManager!!.notify(
                                                        NOTIFICATION_ID,
                                                        mBuilder!!.build()
                                                )
                                            }
                                        }
                                    }
                                }
                                setArtWork()
                            }
                            setArtWork()
                            durationSet = true
                        }
                        showLoading(false)
                    }
                    // Online playback has a single item, so reaching its end stops the service.
                    // Offline it advances through next(), which applies shuffle and the Loop
                    // preference.
                    Player.STATE_ENDED -> {
                        durationSet = false
                        if (IS_ONLINE) {
                            EventBus.getDefault().postSticky(Control("com.zalrobex.downloadmusic.action_stop"))
                        } else {
                            if (lstAudio.isNotEmpty()) {
                                next()
                            }
                        }
                    }
                }

            }
        })
        // Any failure while building the source or preparing it is printed and swallowed, which
        // leaves the new player created but unprepared.
        try {
            if (IS_ONLINE) {
                val uri = Uri.parse(url)
                mediaSource = buildMediaSource(uri)
                if (audioManager!!.requestAudioFocus(
                                afChangeListener,
                                AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN
                        )
                        == AudioManager.AUDIOFOCUS_REQUEST_GRANTED
                ) {
                    if (mExoPlayer != null) mExoPlayer!!.playWhenReady = true
                }
                if (mExoPlayer != null) {
                    mExoPlayer!!.prepare(mediaSource)
                }
            } else {
                if (lstAudio.isEmpty()) {
                    return
                } else {
                    // When the file is missing, a toast shows and the method returns with the new
                    // player unprepared. No move to another track happens here.
                    val track = getCurrent()?.mSongPath.toString()
                    val file = File(track)
                    if (!file.exists()) {
                        showMessage(getString(R.string.error))
                        return
                    }
                    val uri1 = Uri.parse(track)
                    mediaSource = buildMediaSource(uri1)
                    if (audioManager!!.requestAudioFocus(
                                    afChangeListener,
                                    AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN
                            )
                            == AudioManager.AUDIOFOCUS_REQUEST_GRANTED
                    ) {
                        if (mExoPlayer != null) mExoPlayer!!.playWhenReady = true
                    }
                    if (mExoPlayer != null) {
                        mExoPlayer!!.prepare(mediaSource)
                    }
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }


    /**
     * Everything here is gated on loadingView, so the mini players change state only while the
     * full player screen has attached it. While loading, the spinner replaces the play/pause
     * button and the mini players show the not-playing state; otherwise the reverse applies.
     */
    fun showLoading(b: Boolean) {
        if (loadingView != null) {
            if (b) {
                if (loadingView != null) loadingView!!.visibility = View.VISIBLE
                if (btnPlayPause != null) btnPlayPause!!.visibility = View.INVISIBLE
                if (playerViewSearch != null) {
                    playerViewSearch!!.setPlayerState(false)
                }
                if (mainPlayerView != null) {
                    mainPlayerView!!.setPlayerState(false)
                }
                if (libraryPlayerView != null) {
                    libraryPlayerView!!.setPlayerState(false)
                }
            } else {
                if (loadingView != null) loadingView!!.visibility = View.GONE
                if (btnPlayPause != null) btnPlayPause!!.visibility = View.VISIBLE
                if (playerViewSearch != null) {
                    playerViewSearch!!.setPlayerState(true)
                }
                if (mainPlayerView != null) {
                    mainPlayerView!!.setPlayerState(true)
                }
                if (libraryPlayerView != null) {
                    libraryPlayerView!!.setPlayerState(true)
                }
            }
        }
    }

    fun showMessage(msg: String?) {
        Toast.makeText(this, msg, Toast.LENGTH_LONG).show()
    }

    /**
     * Online mode has a single item and only shows a toast. Offline, it stops the current player
     * and then picks the new index. Shuffle picks any index, possibly the same one. Loop 0 steps
     * back, and at index 0 it replays with a first_song toast. Loop 999 wraps around, so songPos 0
     * in a list of 5 becomes 4. Loop 1 reloads the same index. Any other Loop value leaves the
     * player stopped.
     */
    fun prive() {
        if (IS_ONLINE) {
            showMessage(getString(R.string.not_support_online))
        } else {
            stopSong()
            if (lstAudio.isEmpty()) {
                showMessage(getString(R.string.no_playlist))
            } else {
                if (pref.getValueBoolean("Shuffle")) {
                    songPos = Random().nextInt(lstAudio.size)
                    setDataSource("")
                } else {
                    val loop = pref.getValueInt("Loop")
                    when (loop) {
                        0 -> {
                            if (songPos > 0) {
                                songPos -= 1
                                setDataSource("")
                            } else {
                                setDataSource("")
                                showMessage(getString(R.string.first_song))
                            }
                        }
                        999 -> if (songPos > 0) {
                            songPos -= 1
                            setDataSource("")
                        } else {
                            songPos = lstAudio.size - 1
                            setDataSource("")
                        }
                        1 ->
                        setDataSource("")
                    }
                }
            }
        }
    }

    /**
     * Mirror of prive in the forward direction. With Loop 0 at the last index, such as songPos 4
     * of 5, it shows the last_song toast. Because stopSong has just released the player, isPlaying
     * reads false and a stop Control is posted. Loop 999 wraps 4 to 0, and Loop 1 reloads the same
     * index, which is how STATE_ENDED repeats a track.
     */
    fun next() {
        if (IS_ONLINE) {
            showMessage(getString(R.string.not_support_online))
        } else {
            stopSong()
            if (pref.getValueBoolean("Shuffle") && lstAudio.isNotEmpty()) {
                songPos = Random().nextInt(lstAudio.size)
                setDataSource("")
            } else if (lstAudio.isNotEmpty()) {
                val loop = pref.getValueInt("Loop")
                if (loop == 0) {
                    if (songPos < lstAudio.size - 1) {
                        songPos += 1
                        setDataSource("")
                    } else {
                        showMessage(getString(R.string.last_song))
                        if (!isPlaying){
                            EventBus.getDefault().postSticky(Control("com.zalrobex.downloadmusic.action_stop"))
                        }
                    }
                } else if (loop == 999) {
                    if (songPos < lstAudio.size - 1) {
                        songPos += 1
                        setDataSource("")
                    } else {
                        songPos = 0
                        setDataSource("")
                    }
                } else if (loop == 1) {
                    setDataSource("")
                }
            } else {
                showMessage(getString(R.string.no_playlist))
            }
        }
    }

    /**
     * Releases the player and nulls it so isPlaying reads false, then zeroes each attached bar and
     * removes its pending polling runnable. It leaves lstAudio, songPos and the notification as
     * they are.
     */
    fun stopSong() {
        try {
            if (mExoPlayer != null) {
                if (mExoPlayer != null) mExoPlayer!!.stop()
                if (mExoPlayer != null) mExoPlayer!!.release()
                mExoPlayer = null
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        if (sbPlayer != null) {
            if (sbPlayer != null) sbPlayer!!.progress = 0
            if (sbPlayer != null) sbPlayer!!.removeCallbacks(mProgressSmall)
            if (tvTimePlaying != null) tvTimePlaying!!.text = "00:00"
            if (tvTimePlaying != null) tvTimePlaying!!.removeCallbacks(mProgressSmall)
        }

        if (pbControlSearch != null) {
            if (pbControlSearch != null) pbControlSearch!!.progress = 0f
            if (pbControlSearch != null) pbControlSearch!!.removeCallbacks(mProgressControlSearch)
        }

        if (pbControlMain != null) {
            if (pbControlMain != null) pbControlMain!!.progress = 0f
            if (pbControlMain != null) pbControlMain!!.removeCallbacks(mProgressControlMain)
        }

        if (pbControlLibrary != null) {
            if (pbControlLibrary != null) pbControlLibrary!!.progress = 0f
            if (pbControlLibrary != null) pbControlLibrary!!.removeCallbacks(
                    mProgressControlLibrary
            )
        }
    }

    /**
     * Reflects the requested state through playWhenReady, not whether audio is actually coming
     * out. It stays true during buffering and is false when there is no player.
     */
    val isPlaying: Boolean
        get() = if (mExoPlayer != null) {
            mExoPlayer!!.playWhenReady
        } else false


    /**
     * Does nothing without a player. Pausing clears playWhenReady and removes the three mini bar
     * loops, while mProgressSmall keeps polling. Resuming asks for audio focus and restarts each
     * attached loop with the duration as its max. Both branches then sync the full player button,
     * the notification toggle icon and the mini players to the new state.
     */
    fun toglePlay() {
        if (mExoPlayer != null) {
            if (isPlaying) {
                if (mExoPlayer != null) mExoPlayer!!.playWhenReady = false
                if (pbControlSearch != null) {
                    pbControlSearch!!.removeCallbacks(mProgressControlSearch)
                }
                if (pbControlMain != null) {
                    pbControlMain!!.removeCallbacks(mProgressControlMain)
                }
                if (pbControlLibrary != null) {
                    pbControlLibrary!!.removeCallbacks(mProgressControlLibrary)
                }
            } else {
                // If focus is refused, playWhenReady stays false, yet the loops still restart and
                // the icons below show the paused state.
                if (audioManager!!.requestAudioFocus(
                                afChangeListener,
                                AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN
                        )
                        == AudioManager.AUDIOFOCUS_REQUEST_GRANTED
                ) {
                    if (mExoPlayer != null) mExoPlayer!!.playWhenReady = true
                }
                if (sbPlayer != null) {
                    val dur: Long? = if (mExoPlayer != null) mExoPlayer!!.duration else null
                    if (dur != null && sbPlayer != null) sbPlayer!!.max = dur.toInt()
                    mProgressSmall.run()
                    if (sbPlayer != null) sbPlayer!!.postDelayed(
                            mProgressSmall,
                            mInterval.toLong()
                    )
                }
                if (pbControlSearch != null) {
                    val dur: Long? = if (mExoPlayer != null) mExoPlayer!!.duration else null
                    if (dur != null && pbControlSearch != null) pbControlSearch!!.max = dur.toFloat()
                    mProgressControlSearch.run()
                    if (pbControlSearch != null) pbControlSearch!!.postDelayed(
                            mProgressControlSearch,
                            mInterval.toLong()
                    )
                }
                if (pbControlMain != null) {
                    val dur: Long? = if (mExoPlayer != null) mExoPlayer!!.duration else null
                    if (dur != null && pbControlMain != null) pbControlMain!!.max = dur.toFloat()
                    mProgressControlMain.run()
                    if (pbControlMain != null) pbControlMain!!.postDelayed(
                            mProgressControlMain,
                            mInterval.toLong()
                    )
                }
                if (pbControlLibrary != null) {
                    val dur: Long? = if (mExoPlayer != null) mExoPlayer!!.duration else null
                    if (dur != null && pbControlLibrary != null) pbControlLibrary!!.max = dur.toFloat()
                    mProgressControlLibrary.run()
                    if (pbControlLibrary != null) pbControlLibrary!!.postDelayed(
                            mProgressControlLibrary,
                            mInterval.toLong()
                    )
                }
            }
            if (isPlaying) {
                if (btnPlayPause != null) btnPlayPause!!.setImageResource(R.drawable.pause_ipod)
            } else {
                if (btnPlayPause != null) btnPlayPause!!.setImageResource(R.drawable.play_ipod)
            }

            if (mBuilder != null) {
                if (mExoPlayer != null) {
                    if (mExoPlayer!!.playWhenReady) {
                        if (notificationManager != null) {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                mBuilder!!.mActions[1].iconCompat?.mInt1 = R.drawable.noti_pause
                                notificationManager!!.notify(
                                        NOTIFICATION_ID,
                                        mBuilder!!.build()
                                )
                            } else {
                                mBuilder!!.mActions[1].icon = R.drawable.noti_pause
                                notificationManager!!.notify(
                                        NOTIFICATION_ID,
                                        mBuilder!!.build()
                                )
                            }
                        }
                    } else {
                        if (notificationManager != null) {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                mBuilder!!.mActions[1].iconCompat?.mInt1 = R.drawable.noti_play
                                notificationManager!!.notify(
                                        NOTIFICATION_ID,
                                        mBuilder!!.build()
                                )
                            } else {
                                mBuilder!!.mActions[1].icon = R.drawable.noti_play
                                notificationManager!!.notify(
                                        NOTIFICATION_ID,
                                        mBuilder!!.build()
                                )
                            }
                        }
                    }
                }
            }
            if (playerViewSearch != null) {
                playerViewSearch!!.setPlayerState(isPlaying)
            }
            if (mainPlayerView != null) {
                mainPlayerView!!.setPlayerState(isPlaying)
            }
            if (libraryPlayerView != null) {
                libraryPlayerView!!.setPlayerState(isPlaying)
            }
        }
    }

    /**
     * Tracks the plug state from the state extra, where 0 means unplugged and 1 means plugged.
     * Unplugging after a plug pauses if something is playing; plugging in resumes only when
     * playback is paused. Both happen only after showNotification and while a player exists, and
     * the headsetConnected check ignores repeated events with the same state.
     */
    private val headsetListener = object :BroadcastReceiver(){
        override fun onReceive(context: Context, intent: Intent) {
            if (intent.hasExtra("state")) {
                /** if already headset connected and receiving shutdown state  */
                if (headsetConnected && intent.getIntExtra("state", 0) == 0) {
                    headsetConnected = false

                    /** if service already running  */
                    if (isServiceRunning && mExoPlayer != null) {
                        try {
                            if (isPlaying) {
                                toglePlay()
                            }
                        } catch (ignored: Exception) {
                        }
                    }
                } else if (!headsetConnected && intent.getIntExtra("state", 0) == 1) {
                    headsetConnected = true
                    if (isServiceRunning && mExoPlayer != null && !isPlaying) {
                        toglePlay()
                    }
                }
            }
        }

    }

    /**
     * Because the subscription is sticky, the last posted Control, including a stop posted by a
     * player error or by next, is also delivered when the service registers in onCreate. Stop goes
     * through startService with the stop action, so the teardown in onStartCommand runs.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    fun onMessageEvent(event:Control){
        val action = event.action
        when(action){
            "com.zalrobex.downloadmusic.action_next"-> next()
            "com.zalrobex.downloadmusic.action_prive"-> prive()
            "com.zalrobex.downloadmusic.action_togle" -> toglePlay()
            "com.zalrobex.downloadmusic.action_stop"->{
                val serviceStop = Intent(this@MusicPlayerService, MusicPlayerService::class.java)
                serviceStop.action = "com.zalrobex.downloadmusic.action_stop"
                startService(serviceStop)
            }
        }
    }
}
