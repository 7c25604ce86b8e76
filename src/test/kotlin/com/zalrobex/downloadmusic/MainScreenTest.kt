/*
 * Drives MainActivity's buttons, its back-press rating and exit dialogs, and the library's mini
 * player under Robolectric. Each test starts from a reset host with the music service started and
 * the screen set up and idled. A button's effect is read back from the next activity intent
 * recorded by the shadow application, and dialogs are read through the latest ShadowDialog.
 * Whether back asks for a rating depends on two preferences, pref_dont_show_rate and the
 * time_rate_again timestamp, which the tests write directly before pressing back.
 */
package com.zalrobex.downloadmusic

import android.app.Dialog
import android.content.Intent
import android.content.pm.ResolveInfo
import android.net.Uri
import android.provider.MediaStore
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.zalrobex.downloadmusic.ui.library.LibraryActivity
import com.zalrobex.downloadmusic.ui.main.MainActivity
import com.zalrobex.downloadmusic.ui.search.SearchActivity
import com.zalrobex.downloadmusic.utils.PreferenceUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class MainScreenTest {
    private val app get() = AppHost.app
    /**
     * Kept as a controller rather than only the activity, so a test can pause and resume this same
     * instance.
     */
    private lateinit var screen: ActivityController<MainActivity>
    private lateinit var main: MainActivity

    @Before
    fun setUp() {
        AppHost.reset()
        AppHost.startService()
        screen = Robolectric.buildActivity(MainActivity::class.java).setup()
        main = screen.get()
        // Runs the work posted while the screen was set up, including start intents sent to
        // services.
        AppHost.idle()
    }

    /**
     * nextStartedActivity consumes the intent it returns, so each call sees only what its own
     * click started.
     */
    private fun click(id: Int): Intent {
        main.findViewById<View>(id).performClick()
        return shadowOf(app).nextStartedActivity
    }

    /**
     * Acts on whichever dialog was shown last, then idles so that a dialog opened by the click is
     * the latest one before the next check.
     */
    private fun dialogClick(id: Int) {
        ShadowDialog.getLatestDialog().findViewById<View>(id).performClick()
        AppHost.idle()
    }

    /**
     * Tells the two dialogs apart by their content: only the exit dialog holds a nativeAds view,
     * so any other showing dialog counts as the rating dialog. Returns null when no dialog exists
     * or the latest one is no longer showing.
     */
    private fun shownLayout(): Int? = (ShadowDialog.getLatestDialog() as Dialog?)?.takeIf { it.isShowing }
        ?.let { if (it.findViewById<View>(R.id.nativeAds) != null) R.layout.dialog_ask_exit else R.layout.dialog_rating }

    @Test
    fun buttonsOpenSearchLibraryAndStorePages() {
        assertEquals(SearchActivity::class.java.name, click(R.id.btnSearchOnline).component!!.className)
        assertEquals(LibraryActivity::class.java.name, click(R.id.btnLibrary).component!!.className)
        // The store link is a market URI built from the app's package id.
        assertEquals(Uri.parse("market://details?id=com.zalrobex.downloadmusic"), click(R.id.btnRating).data)
        assertEquals(Uri.parse(app.getString(R.string.more_apps_url)), click(R.id.btnMoreApp).data)
    }

    @Test
    fun ratingFallsBackToTheWebPageWithoutAStoreApp() {
        // The market intent is left unresolvable. With checkActivities on, starting an intent that
        // nothing handles fails, and only this web URL is registered, so the click must fall back
        // to it.
        val web = Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.zalrobex.downloadmusic"))
        shadowOf(app.packageManager).addResolveInfoForIntent(web, ResolveInfo())
        shadowOf(app).checkActivities(true)
        assertEquals(web.data, click(R.id.btnRating).data)
    }

    @Test
    fun backAsksForRatingThenCancelShowsExitWhoseExitButtonCloses() {
        main.onBackPressed()
        assertEquals(R.layout.dialog_rating, shownLayout())
        dialogClick(R.id.btnCancel)
        assertEquals(R.layout.dialog_ask_exit, shownLayout())
        // Cancelling the rating dialog writes a current time to time_rate_again, the timestamp the
        // four-hour test below controls.
        assertTrue(PreferenceUtils(app).sharedPref.getLong("time_rate_again", 0) > 0)
        // In the exit dialog the button with id btnRating is the one that exits, so the activity
        // must be finishing.
        dialogClick(R.id.btnRating)
        assertTrue(main.isFinishing)
    }

    @Test
    fun anExitDialogLeftOpenWhileAwayStillClosesOnCancel() {
        // With rating switched off, back goes straight to the exit dialog.
        PreferenceUtils(app).put("pref_dont_show_rate", true)
        main.onBackPressed()
        // The dialog is captured before the pause and resume, so the click and the isShowing check
        // act on this instance even if resuming shows another.
        val exit = ShadowDialog.getLatestDialog()
        screen.pause().resume()
        exit.findViewById<View>(R.id.btnCancel).performClick()
        assertFalse(exit.isShowing)
    }

    @Test
    fun backAsksForRatingOnlyEveryFourHoursAndNeverAfterRating() {
        val pref = PreferenceUtils(app)
        // 3 hours ago is inside the four-hour window, so back skips the rating dialog; the 5-hour
        // stamp set below falls outside it, so the rating dialog appears.
        pref.sharedPref.edit().putLong("time_rate_again", System.currentTimeMillis() - 3 * 3600000L).commit()
        main.onBackPressed()
        assertEquals(R.layout.dialog_ask_exit, shownLayout())
        dialogClick(R.id.btnCancel)
        pref.sharedPref.edit().putLong("time_rate_again", System.currentTimeMillis() - 5 * 3600000L).commit()
        main.onBackPressed()
        assertEquals(R.layout.dialog_rating, shownLayout())
        dialogClick(R.id.btnRating)
        // Rating sets pref_dont_show_rate and opens the store page; after that, back shows only
        // the exit dialog whatever the timestamp.
        assertTrue(pref.getValueBoolean("pref_dont_show_rate"))
        assertEquals(Uri.parse("market://details?id=com.zalrobex.downloadmusic"), shadowOf(app).nextStartedActivity.data)
        main.onBackPressed()
        assertEquals(R.layout.dialog_ask_exit, shownLayout())
    }

    @Test
    fun libraryTapPlaysTheSongAndItsMiniPlayerShowsIt() {
        // The provider is registered under the media authority, so the library's MediaStore audio
        // queries read the rows added here, in insertion order.
        val store = HostMediaStore.install()
        for (name in listOf("Alpha", "Beta")) {
            store.rows.add(android.content.ContentValues().apply {
                put(MediaStore.Audio.Media.TITLE, name)
                put(MediaStore.Audio.Media.ARTIST, "Band")
                put(MediaStore.Audio.Media.ALBUM_ID, 7L)
                // Each row points at a real 300-second WAV file, so the service can open whichever
                // song is tapped.
                put(MediaStore.Audio.Media.DATA, AppHost.wav("$name.wav").path)
            })
        }
        PreferenceUtils(app).put("Loop", 1)
        // The library is built from the intent the main screen's button started, so it receives
        // the same extras.
        val library = Robolectric.buildActivity(LibraryActivity::class.java, click(R.id.btnLibrary)).setup().get()
        AppHost.idle()
        val list = library.findViewById<RecyclerView>(R.id.rvLibrary)
        // An explicit measure and a layout into a 1000 by 2000 box make the list bind holders for
        // both rows; without them findViewHolderForAdapterPosition can return null.
        list.measure(0, 0)
        list.layout(0, 0, 1000, 2000)
        list.findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        AppHost.idle()
        val service = AppHost.service!!
        // Position 1 is Beta, the second row added.
        assertEquals(1, service.songPos)
        assertEquals("Beta", service.getCurrent()!!.title)
        assertTrue(service.isPlaying)
        // The mini player is checked by polling in 20 ms clock steps until it names Beta and is
        // visible.
        assertTrue(AppHost.idleUntil(20) {
            library.findViewById<TextView>(R.id.tvSongName).text.toString() == "Beta" &&
                library.findViewById<View>(R.id.playerViewLibrary).visibility == View.VISIBLE
        })
    }
}
