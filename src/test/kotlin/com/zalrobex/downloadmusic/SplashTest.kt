/*
 * Robolectric tests of the opening screens: FlashActivity hands over to FlashMainActivity, which
 * checks storage and audio-recording permissions through TedPermission and then opens MainActivity
 * with show_ads set. Each test grants permissions on the shadow application, drives activity
 * lifecycles with Robolectric and reads started activities from the shadow application's queue,
 * with AppHost running the main looper and moving the clock.
 */
package com.zalrobex.downloadmusic

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import com.gun0912.tedpermission.TedPermissionActivity
import com.zalrobex.downloadmusic.ui.main.MainActivity
import com.zalrobex.downloadmusic.ui.plash.FlashActivity
import com.zalrobex.downloadmusic.ui.plash.FlashMainActivity
import java.net.ServerSocket
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class SplashTest {
    private val app get() = AppHost.app
    private val permissions = arrayOf(
        Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO
    )

    @Before
    fun setUp() {
        // Clears the default EventBus and the services a previous test started, so no earlier
        // subscriber hears this test's events.
        AppHost.reset()
    }

    /** Waits for the next screen, letting the clock run so that the 3 s wait after a fetch passes too. */
    private fun nextScreen(): Intent? {
        var next: Intent? = null
        // Steps of 100 ms move the clock while real time passes for background threads; after 20 s
        // of real time it gives up and next stays null, so callers' !! fails.
        AppHost.idleUntil(100) {
            // Taking an intent removes it from the queue, so each started activity is seen only
            // once.
            next = shadowOf(app).nextStartedActivity
            next != null
        }
        return next
    }

    @Test
    fun flashActivityOpensTheSplashCheckAndFinishes() {
        // setup runs through onResume, and by then the splash check has been started.
        val flash = Robolectric.buildActivity(FlashActivity::class.java).setup().get()
        assertEquals(FlashMainActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
        assertTrue(flash.isFinishing)
    }

    @Test
    fun withThePermissionsGrantedTheSplashOpensMainWithAds() {
        // With all three granted, TedPermission finds nothing missing and reports granted at once,
        // with no permission screen.
        shadowOf(app).grantPermissions(*permissions)
        val splash = Robolectric.buildActivity(FlashMainActivity::class.java).setup().get()
        val next = nextScreen()!!
        assertEquals(MainActivity::class.java.name, next.component!!.className)
        assertTrue(next.getBooleanExtra("show_ads", false))
        assertTrue(splash.isFinishing)
    }

    @Test
    fun leavingTheSplashBeforeItsFetchEndsOpensMainOnlyOnceBack() {
        shadowOf(app).grantPermissions(*permissions)
        // The fetch goes through a proxy that never answers, so it is still running when the user leaves.
        val splash = ServerSocket(0).use { proxy ->
            System.setProperty("https.proxyHost", "127.0.0.1")
            System.setProperty("https.proxyPort", proxy.localPort.toString())
            try {
                // The splash is left paused and stopped while its fetch is pending.
                Robolectric.buildActivity(FlashMainActivity::class.java).setup().pause().stop()
            } finally {
                System.clearProperty("https.proxyHost")
            }
        }
        // Real time for the fetch thread, then 4 s of clock, more than the 3 s wait, so a start
        // that were still due would have run.
        Thread.sleep(500)
        AppHost.idle(4000)
        assertNull(shadowOf(app).nextStartedActivity)
        // Only the return to the foreground lets the splash open the main screen.
        splash.start().resume()
        assertEquals(MainActivity::class.java.name, nextScreen()!!.component!!.className)
        // A second 4 s shows no further start is left queued after the one on resume.
        AppHost.idle(4000)
        assertNull(shadowOf(app).nextStartedActivity)
    }

    @Test
    fun aDeniedPermissionShowsTheMessageAndCloses() {
        // Only RECORD_AUDIO is left missing, so it alone is asked for.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)
        val splash = Robolectric.buildActivity(FlashMainActivity::class.java).setup().get()
        // Builds the permission screen from the intent the splash started, as Android would; its
        // onCreate makes the request.
        val ask = Robolectric.buildActivity(TedPermissionActivity::class.java, nextScreen()).setup().get()
        val request = shadowOf(ask).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.RECORD_AUDIO), request.requestedPermissions.toList())
        ask.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        // Runs what the denial posted on the main thread.
        AppHost.idle()
        assertEquals(app.getString(R.string.need_permission), ShadowToast.getTextOfLatestToast())
        assertTrue(splash.isFinishing)
        // Drains every remaining started activity and checks that none is the main screen.
        assertTrue(generateSequence { shadowOf(app).nextStartedActivity }.none { it.component?.className == MainActivity::class.java.name })
    }
}
