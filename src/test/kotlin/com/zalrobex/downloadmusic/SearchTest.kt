/*
 * Exercises SearchActivity and the audio URL resolver against SearchServer, a local HTTP server
 * that serves three generated WAV files on the port named in the app's search_server string. A
 * query is typed into edtSearch and sent with btnSearch. Results arrive off the main thread, so
 * each test polls with AppHost.idleUntil until the result ListView gets an adapter. Tapping a
 * result opens PlayerActivity, and the service then resolves the song and plays it online.
 */
package com.zalrobex.downloadmusic

import android.net.Uri
import android.view.View
import android.widget.EditText
import android.widget.ListView
import com.sun.net.httpserver.HttpServer
import com.zalrobex.downloadmusic.model.VideoFromSearch
import com.zalrobex.downloadmusic.service.MusicPlayerService
import com.zalrobex.downloadmusic.service.PareAudioUrl
import com.zalrobex.downloadmusic.ui.player.PlayerActivity
import com.zalrobex.downloadmusic.ui.search.SearchActivity
import java.io.File
import org.junit.After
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
import searchserver.SearchServer

@RunWith(RobolectricTestRunner::class)
class SearchTest {
    private val app get() = AppHost.app
    private lateinit var service: MusicPlayerService
    private lateinit var server: HttpServer
    private lateinit var search: SearchActivity

    @Before
    fun setUp() {
        AppHost.reset()
        service = AppHost.startService()
        val folder = File(app.filesDir, "served").apply { mkdirs() }
        listOf("Blue Moon.wav", "Red Rose.wav", "Deep Blue Sea.wav").forEach { AppHost.wav(it, dir = folder) }
        // The port is read from the app's own search_server URL, so the app's requests reach this
        // server.
        server = SearchServer.start(folder, Uri.parse(app.getString(R.string.search_server)).port)
        search = Robolectric.buildActivity(SearchActivity::class.java).setup().get()
        AppHost.idle()
    }

    @After
    fun tearDown() {
        server.stop(0)
    }

    /**
     * Returns the result list without waiting; callers poll for its adapter.
     */
    private fun query(text: String): ListView {
        search.findViewById<EditText>(R.id.edtSearch).setText(text)
        search.findViewById<View>(R.id.btnSearch).performClick()
        return search.findViewById(R.id.lvResult)
    }

    @Test
    fun queryListsTheMatchingTitlesOnly() {
        val list = query("blue")
        assertTrue(AppHost.idleUntil { list.adapter != null })
        // The query "blue" must match regardless of case: Blue Moon and Deep Blue Sea are expected
        // in that order, and Red Rose is left out.
        assertEquals(listOf("Blue Moon", "Deep Blue Sea"), (0 until list.adapter.count).map { list.adapter.getItem(it) })
    }

    @Test
    fun tapResolvesAndPlaysTheSongWithTheDownloadButton() {
        val list = query("rose")
        assertTrue(AppHost.idleUntil { list.adapter != null })
        // Passing a null view with position 0 runs the list's item-click listener for the first
        // row.
        list.performItemClick(null, 0, 0)
        val player = Robolectric.buildActivity(PlayerActivity::class.java, shadowOf(app).nextStartedActivity).setup().get()
        // url stays empty until resolution completes, so a non-empty value marks the end of
        // resolving.
        assertTrue(AppHost.idleUntil { service.url.isNotEmpty() })
        assertTrue(service.IS_ONLINE)
        assertEquals("Red Rose", service.videoFromSearch!!.title)
        // The space in the title appears percent-encoded in the file URL.
        assertTrue(service.url.endsWith("/file/Red%20Rose.wav"))
        // 300,000 ms is the 300-second default WAV; the duration is polled until the player
        // reports it.
        assertTrue(AppHost.idleUntil(20) { service.mExoPlayer?.duration == 300000L })
        assertEquals(View.VISIBLE, player.findViewById<View>(R.id.btnDownload).visibility)
    }

    @Test
    fun unknownIdShowsError() {
        service.videoFromSearch = VideoFromSearch("Nothing", app.getString(R.string.search_server) + "/resolve?id=nothing.wav")
        // The resolver is run directly on the test thread, with an id for which the server has no
        // file.
        PareAudioUrl(service.videoFromSearch).run()
        assertTrue(AppHost.idleUntil { ShadowToast.getTextOfLatestToast() != null })
        assertEquals(app.getString(R.string.error), ShadowToast.getTextOfLatestToast())
        assertEquals("", service.url)
    }

    @Test
    fun emptyQuerySearchesNothing() {
        // A query of only spaces counts as empty and shows the empty_query toast.
        val list = query("  ")
        assertEquals(app.getString(R.string.empty_query), ShadowToast.getTextOfLatestToast())
        // There is no adapter to wait for, so the looper and background threads get about 20
        // rounds of 10 ms to show that no results ever arrive.
        repeat(20) {
            AppHost.idle()
            Thread.sleep(10)
        }
        assertNull(list.adapter)
    }
}
