/*
 * Checks MusicPlayerService's playback rules and the ways outside code reaches it: start-command
 * actions, broadcasts for the notification button, media button and headset, the main screen's
 * mini player, and EventBus StopService events. play() loads generated WAV songs and starts
 * offline playback at a chosen index. settings() writes the Shuffle and Loop preferences, and
 * control() delivers an action straight to onStartCommand and then idles. As the tests assert,
 * loop 0 stops at either end of the list, loop 1 keeps the current song on next, and loop 999
 * wraps around.
 */
package com.zalrobex.downloadmusic

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.view.KeyEvent
import android.view.View
import com.zalrobex.downloadmusic.bus.StopService
import com.zalrobex.downloadmusic.model.Song
import com.zalrobex.downloadmusic.service.MusicPlayerService
import com.zalrobex.downloadmusic.ui.main.MainActivity
import com.zalrobex.downloadmusic.utils.PreferenceUtils
import com.zalrobex.downloadmusic.widget.PlayerView
import org.greenrobot.eventbus.EventBus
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

@RunWith(RobolectricTestRunner::class)
class ServiceTest {
    private val app get() = AppHost.app
    private lateinit var service: MusicPlayerService

    @Before
    fun setUp() {
        AppHost.reset()
        service = AppHost.startService()
    }

    /** Plays a list of WAV songs offline from songPos, as the library does. */
    private fun play(count: Int, songPos: Int = 0) {
        service.lstAudio = ArrayList((0 until count).map { Song("Song $it", "Artist $it", it.toLong(), AppHost.wav("s$it.wav").path) })
        // Set before the offline action, so playback begins at this index.
        service.songPos = songPos
        service.onStartCommand(Intent(app, MusicPlayerService::class.java).setAction("com.zalrobex.downloadmusic.action_setdata_ofline"), 0, 0)
        service.setDataSource("")
    }

    private fun settings(shuffle: Boolean, loop: Int) {
        PreferenceUtils(app).put("Shuffle", shuffle)
        PreferenceUtils(app).put("Loop", loop)
    }

    private fun control(action: String) {
        // Each action name is the package name followed by the short action given.
        service.onStartCommand(Intent(app, MusicPlayerService::class.java).setAction("com.zalrobex.downloadmusic.$action"), 0, 0)
        AppHost.idle()
    }

    @Test
    fun miniPlayerToggleInMainActivityPausesAndResumes() {
        settings(false, 1)
        play(1)
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        AppHost.idle()
        val playerView = main.findViewById<PlayerView>(R.id.playerViewMain)
        assertEquals(View.VISIBLE, playerView.visibility)
        // The first click pauses and the second resumes; idling after each click lets the service
        // handle it before the check.
        playerView.findViewById<View>(R.id.btnTogglePlayer).performClick()
        AppHost.idle()
        assertFalse(service.isPlaying)
        playerView.findViewById<View>(R.id.btnTogglePlayer).performClick()
        AppHost.idle()
        assertTrue(service.isPlaying)
    }

    @Test
    fun nextFollowsLoopModes() {
        settings(false, 0)
        play(3)
        control("action_next")
        assertEquals(1, service.songPos)
        assertTrue(service.isPlaying)
        settings(false, 1)
        // With loop 1, next keeps the current index 1 and goes on playing.
        control("action_next")
        assertEquals(1, service.songPos)
        assertTrue(service.isPlaying)
        settings(false, 999)
        // Index 2 is the last of three, so next with loop 999 wraps to 0.
        service.songPos = 2
        control("action_next")
        assertEquals(0, service.songPos)
        assertTrue(service.isPlaying)
    }

    @Test
    fun nextAtTheLastSongWithLoopZeroStops() {
        settings(false, 0)
        var stopped: StopService? = null
        // Starts at index 1, the last of two songs, so next with loop 0 runs off the end.
        play(2, 1)
        // AppHost.reset cleared the default EventBus, so this subscriber sees only events posted
        // in this test.
        val receiver = object { @org.greenrobot.eventbus.Subscribe fun on(e: StopService) { stopped = e } }
        EventBus.getDefault().register(receiver)
        control("action_next")
        assertEquals(app.getString(R.string.last_song), ShadowToast.getTextOfLatestToast())
        assertNotNull(stopped)
        // Stopping at the end releases the player to null and empties the song list.
        assertEquals(null, service.mExoPlayer)
        assertTrue(service.lstAudio.isEmpty())
    }

    @Test
    fun previousFollowsLoopModesAtTheFirstSong() {
        settings(false, 0)
        play(3, 1)
        control("action_prive")
        assertEquals(0, service.songPos)
        // With loop 0, previous at index 0 stays there, shows first_song and keeps playing; with
        // loop 999 set below, it wraps to the last index, 2.
        control("action_prive")
        assertEquals(0, service.songPos)
        assertEquals(app.getString(R.string.first_song), ShadowToast.getTextOfLatestToast())
        assertTrue(service.isPlaying)
        settings(false, 999)
        control("action_prive")
        assertEquals(2, service.songPos)
    }

    @Test
    fun shuffleGoesOnPastTheLastSong() {
        settings(true, 0)
        play(3, 2)
        control("action_next")
        // Shuffle may land on any index 0 to 2 but must not stop at the end.
        assertTrue(service.songPos in 0..2)
        assertTrue(service.isPlaying)
        assertFalse(app.getString(R.string.last_song) == ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun anOnlineSongHasNoNextOrPrevious() {
        service.IS_ONLINE = true
        for (action in listOf("action_next", "action_prive")) {
            // The toasts are reset before each action, so the second check cannot pass on the
            // first action's toast.
            ShadowToast.reset()
            control(action)
            assertEquals(app.getString(R.string.not_support_online), ShadowToast.getTextOfLatestToast())
        }
    }

    @Test
    fun nextWithAnEmptyListShowsNoPlaylist() {
        // A fresh service has an empty song list.
        control("action_next")
        assertEquals(app.getString(R.string.no_playlist), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun notificationButtonAndMediaButtonReachTheService() {
        settings(false, 1)
        play(1)
        // Sent as a broadcast, not as a start command, so it is handled by a receiver the app
        // registered.
        app.sendBroadcast(Intent("com.zalrobex.downloadmusic.action_togle"))
        AppHost.idle()
        assertFalse(service.isPlaying)
        val key = KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HEADSETHOOK)
        // A key-down of KEYCODE_HEADSETHOOK, addressed to the app's package, is expected to toggle
        // playback back on.
        app.sendBroadcast(Intent(Intent.ACTION_MEDIA_BUTTON).setPackage(app.packageName).putExtra(Intent.EXTRA_KEY_EVENT, key))
        AppHost.idle()
        assertTrue(service.isPlaying)
    }

    @Test
    fun headsetUnplugPausesAndPlugResumes() {
        settings(false, 1)
        play(1)
        // State 1 means plugged in and leaves playback running; state 0 pauses it, and plugging in
        // again resumes.
        app.sendBroadcast(Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1))
        AppHost.idle()
        assertTrue(service.isPlaying)
        app.sendBroadcast(Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0))
        AppHost.idle()
        assertFalse(service.isPlaying)
        app.sendBroadcast(Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1))
        AppHost.idle()
        assertTrue(service.isPlaying)
    }

    @Test
    fun stopHidesMiniPlayerClearsNotificationAndPostsStopService() {
        settings(false, 1)
        play(1)
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val nm = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Once ready, the notification gets the album art, here the logo.
        assertTrue(AppHost.idleUntil(20) { shadowOf(nm).allNotifications.singleOrNull()?.getLargeIcon() != null })
        var stopped = false
        val receiver = object { @org.greenrobot.eventbus.Subscribe fun on(e: StopService) { stopped = e.isStop } }
        EventBus.getDefault().register(receiver)
        app.sendBroadcast(Intent("com.zalrobex.downloadmusic.action_stop"))
        AppHost.idle()
        assertEquals(View.GONE, main.findViewById<View>(R.id.playerViewMain).visibility)
        assertEquals(0, shadowOf(nm).allNotifications.size)
        // isForegroundStopped shows the service left the foreground as it stopped.
        assertTrue(shadowOf(service).isForegroundStopped)
        assertTrue(stopped)
    }

    @Test
    fun destroyReleasesThePlayerAndTheAudioFocus() {
        settings(false, 1)
        play(1)
        // onDestroy is called directly. The player must be null afterwards, and the audio
        // manager's shadow must have recorded an abandoned focus listener.
        service.onDestroy()
        assertEquals(null, service.mExoPlayer)
        assertNotNull(shadowOf(app.getSystemService(AudioManager::class.java)).lastAbandonedAudioFocusListener)
    }
}
