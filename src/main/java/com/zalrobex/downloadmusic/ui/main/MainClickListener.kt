/*
 * Chooses what a click does only by the index given at construction and ignores the clicked view.
 * An index outside 0 to 3 does nothing.
 */
package com.zalrobex.downloadmusic.ui.main

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.view.View
import com.zalrobex.downloadmusic.R
import com.zalrobex.downloadmusic.ui.library.LibraryActivity
import com.zalrobex.downloadmusic.ui.search.SearchActivity

/**
 * The main screen's buttons: 0 search online, 1 library, 2 this app's store page, 3 the
 * developer's apps in the store.
 */
class MainClickListener(private val index: Int, private val activity: MainActivity) : View.OnClickListener {

    override fun onClick(view: View?) {
        when (index) {
            0 -> activity.startActivity(Intent(activity, SearchActivity::class.java))
            1 -> activity.startActivity(Intent(activity, LibraryActivity::class.java))
            2 -> {
                // The store page is found by this app's package name, so it always points at the
                // installed app's own listing.
                val id = activity.packageName
                try {
                    // A missing store app makes startActivity throw ActivityNotFoundException,
                    // which sends control to the catch.
                    activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$id")))
                } catch (e: ActivityNotFoundException) {
                    // No store app: the store's web page instead.
                    activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=$id")))
                }
            }
            // The address comes from the more_apps_url string resource. Unlike index 2, this
            // branch has no fallback when no app can open it.
            3 -> activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(activity.getString(R.string.more_apps_url))))
        }
    }
}
