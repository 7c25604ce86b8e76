/*
 * Tests PlayerActivity against the bound MusicPlayerService. It covers offline playback of
 * generated WAV files, the transport, loop and shuffle controls, the now-playing list, time
 * formatting, and downloading an online song from a local HTTP server. Offline tests load three
 * songs into the service, start it with the offline action, then open the player as a user does:
 * by clicking the main screen's mini player and building the activity from the intent that click
 * started. Download tests point the service at SearchServer on port 8099 and follow the download
 * dialog until the toast and the MediaStore row appear.
 */
package com.zalrobex.downloadmusic

import android.content.Intent
import android.provider.MediaStore
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.sun.net.httpserver.HttpServer
import com.zalrobex.downloadmusic.bus.PareSongDone
import com.zalrobex.downloadmusic.model.Song
import com.zalrobex.downloadmusic.model.VideoFromSearch
import com.zalrobex.downloadmusic.service.MusicPlayerService
import com.zalrobex.downloadmusic.ui.main.MainActivity
import com.zalrobex.downloadmusic.ui.player.PlayerActivity
import com.zalrobex.downloadmusic.ui.test.TestActivity
import com.zalrobex.downloadmusic.utils.AppUtils
import com.zalrobex.downloadmusic.utils.PreferenceUtils
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import searchserver.SearchServer

@RunWith(RobolectricTestRunner::class)
class PlayerScreenTest {
    private val app get() = AppHost.app
    private lateinit var service: MusicPlayerService
    /**
     * Only the download tests start a server, so it is nullable and tearDown stops it only when
     * one exists.
     */
    private var server: HttpServer? = null

    @Before
    fun setUp() {
        AppHost.reset()
        service = AppHost.startService()
    }

    @After
    fun tearDown() {
        // A delay of 0 stops the server at once, freeing port 8099 for the next test.
        server?.stop(0)
    }

    /** Plays three offline songs from the first, then opens the player from the main screen's mini player. */
    private fun openPlayer(loop: Int): PlayerActivity {
        PreferenceUtils(app).put("Loop", loop)
        // Each song is its own 300-second silent WAV, which is why the duration later reads 05:00.
        service.lstAudio = ArrayList((0 until 3).map { Song("Song $it", "Artist $it", 1, AppHost.wav("s$it.wav").path) })
        // The offline action goes straight to onStartCommand, and setDataSource("") then starts
        // playback, the same sequence as ServiceTest's play(). The assertions expect Song 0 to be
        // the song playing.
        service.onStartCommand(Intent(app, MusicPlayerService::class.java).setAction("com.zalrobex.downloadmusic.action_setdata_ofline"), 0, 0)
        service.setDataSource("")
        return openFromMiniPlayer()
    }

    private fun openFromMiniPlayer(): PlayerActivity {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        AppHost.idle()
        main.findViewById<View>(R.id.playerViewMain).performClick()
        // The player is built from the intent the mini-player click started, so it gets that
        // intent's extras.
        val player = Robolectric.buildActivity(PlayerActivity::class.java, shadowOf(app).nextStartedActivity).setup().get()
        AppHost.idle()
        return player
    }

    private fun text(activity: PlayerActivity, id: Int) = activity.findViewById<TextView>(id).text.toString()

    private fun click(activity: PlayerActivity, id: Int) {
        activity.findViewById<View>(id).performClick()
        AppHost.idle()
    }

    @Test
    fun miniPlayerOpensThePlayerShowingTheSong() {
        val player = openPlayer(1)
        assertEquals("Song 0", text(player, R.id.tvTitle))
        assertEquals("Artist 0", text(player, R.id.tvArtist))
        // 300 s is formatted as 05:00. The displayed duration is polled in 20 ms clock steps until
        // it shows that value.
        assertTrue(AppHost.idleUntil(20) { text(player, R.id.tvDuration) == "05:00" })
    }

    @Test
    fun timeShowsHoursOnlyFromAnHourOn() {
        // 3,599,000 ms is 59 min 59 s and stays mm:ss; 3,605,000 ms is 1 h 0 min 5 s and gains the
        // hours field.
        assertEquals("59:59", AppUtils.convertDuration(3599000))
        assertEquals("01:00:05", AppUtils.convertDuration(3605000))
    }

    @Test
    fun controlsReachTheService() {
        // Loop 0 plays in list order: next goes from 0 to 1, play/pause pauses, and previous goes
        // back to 0.
        val player = openPlayer(0)
        click(player, R.id.btnNext)
        assertEquals(1, service.songPos)
        click(player, R.id.btnPlayPause)
        assertFalse(service.isPlaying)
        click(player, R.id.btnPrive)
        assertEquals(0, service.songPos)
        // Going back to the previous song also restarts playback after the pause.
        assertTrue(service.isPlaying)
    }

    @Test
    fun nowPlayingListMarksThePlayingSongAndPlaysATap() {
        val player = openPlayer(1)
        click(player, R.id.btnNowPlaying)
        // The clock is moved 500 ms so that delayed work started by the now-playing button has run
        // before the list's visibility is checked.
        AppHost.idle(500)
        val list = player.findViewById<RecyclerView>(R.id.rvNowPlaying)
        assertEquals(View.VISIBLE, list.visibility)
        list.measure(0, 0)
        list.layout(0, 0, 1000, 2000)
        // Reads the playing marker of the row bound at pos; that row must be laid out, or the !!
        // throws.
        fun marked(pos: Int) = list.findViewHolderForAdapterPosition(pos)!!.itemView.findViewById<View>(R.id.ivPlaying).visibility
        assertEquals(View.VISIBLE, marked(0))
        assertEquals(View.GONE, marked(2))
        list.findViewHolderForAdapterPosition(2)!!.itemView.performClick()
        AppHost.idle()
        // The list is laid out again after the tap so that the rebound rows show the new marker.
        list.layout(0, 0, 1000, 2000)
        assertEquals(2, service.songPos)
        assertTrue(service.isPlaying)
        assertEquals(View.VISIBLE, marked(2))
        assertEquals(View.GONE, marked(0))
    }

    @Test
    fun shuffleAndLoopControlsChangeWhatNextDoes() {
        val player = openPlayer(0)
        // Starting from loop 0, one click sets 1, where next stays on song 0; a second click sets
        // 999, where next from the last index 2 wraps to 0.
        click(player, R.id.btnLoop)
        assertEquals(1, PreferenceUtils(app).getValueInt("Loop"))
        click(player, R.id.btnNext)
        assertEquals(0, service.songPos)
        click(player, R.id.btnLoop)
        assertEquals(999, PreferenceUtils(app).getValueInt("Loop"))
        // songPos is set straight to the last index, so the wrap-around is tested without playing
        // through the list.
        service.songPos = 2
        click(player, R.id.btnNext)
        assertEquals(0, service.songPos)
        click(player, R.id.btnLoop)
        click(player, R.id.btnShuffle)
        assertTrue(PreferenceUtils(app).getValueBoolean("Shuffle"))
        service.songPos = 2
        click(player, R.id.btnNext)
        assertTrue(service.isPlaying)
        // With shuffle on, next past the last song keeps playing instead of showing the last_song
        // toast.
        assertFalse(app.getString(R.string.last_song) == ShadowToast.getTextOfLatestToast())
    }

    /** Plays an online song from the replacement server as if resolved to fileName, pauses it and taps download. */
    private fun download(fileName: String): PlayerActivity {
        val folder = File(app.filesDir, "served").apply { mkdirs() }
        // The served WAV lasts 300 s at 4000 one-byte samples a second: 1,200,000 data bytes plus
        // a 44-byte header, the 1,200,044 checked after the download.
        AppHost.wav("Night Song.wav", dir = folder)
        server = SearchServer.start(folder, 8099)
        service.IS_ONLINE = true
        service.videoFromSearch = VideoFromSearch("Night Song", "http://127.0.0.1:8099/resolve?id=Night%20Song.wav")
        // pareSong receives a finished resolve result directly, with the file URL the download
        // will fetch; fileName can therefore name a file that does not exist.
        service.pareSong(PareSongDone(true, "http://127.0.0.1:8099/file/$fileName"))
        val player = openFromMiniPlayer()
        // The song is paused first; the test expects btnDownload to be visible for an online song.
        click(player, R.id.btnPlayPause)
        assertEquals(View.VISIBLE, player.findViewById<View>(R.id.btnDownload).visibility)
        click(player, R.id.btnDownload)
        return player
    }

    @Test
    fun downloadRunsToSuccessAndAMediaStoreEntry() {
        val store = HostMediaStore.install()
        val player = download("Night%20Song.wav")
        val content = player.dialogDownload!!.findViewById<TextView>(R.id.tvContent)
        // Polls in 10 ms clock steps until the dialog text switches to the finishing message.
        assertTrue(AppHost.idleUntil(10) { content.text.startsWith(app.getString(R.string.downloadding_song_finish_when)) })
        // The 1,200,044-byte file reads as "1 / 1MB" in the progress line.
        assertEquals("1 / 1MB", player.dialogDownload!!.findViewById<TextView>(R.id.tvProgress).text.toString())
        // The clock is moved 5.5 s so that delayed work after the finishing message has run before
        // the toast and the dialog are checked.
        AppHost.idle(5500)
        assertEquals(app.getString(R.string.download_success), ShadowToast.getTextOfLatestToast())
        assertFalse(player.dialogDownload!!.isShowing)
        // single() also fails unless exactly one row was inserted.
        assertEquals("Night Song", store.rows.single().getAsString(MediaStore.Audio.Media.TITLE))
        assertTrue(File(store.rows.single().getAsString(MediaStore.Audio.Media.DATA)).length() == 1200044L)
    }

    @Test
    fun failingDownloadShowsError() {
        // The served folder has no missing.wav; the test expects the error toast and the dialog
        // closed.
        val player = download("missing.wav")
        assertTrue(AppHost.idleUntil(10) { ShadowToast.getTextOfLatestToast() == app.getString(R.string.error) })
        assertFalse(player.dialogDownload!!.isShowing)
    }

    @Test
    fun testActivityShowsTheDownloadLayout() {
        val activity = Robolectric.buildActivity(TestActivity::class.java).setup().get()
        // TestActivity is only checked to inflate a layout that contains pbDownload.
        assertNotNull(activity.findViewById(R.id.pbDownload))
    }
}
