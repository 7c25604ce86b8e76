package com.zalrobex.downloadmusic.ui.main

import android.app.Dialog
import android.view.View

/**
 * The rating dialog's buttons: 0 cancels and asks again no sooner than 4 hours later, 1 opens the
 * store page and never asks again.
 */
class RatingClickListener(private val index: Int, private val activity: MainActivity, private val dialog: Dialog) :
    View.OnClickListener {

    override fun onClick(view: View?) {
        dialog.dismiss()
        when (index) {
            0 -> {
                activity.preferenceUtils.sharedPref.edit().putLong("time_rate_again", System.currentTimeMillis()).apply()
                activity.showDialogAskExit()
            }
            1 -> {
                activity.preferenceUtils.put("pref_dont_show_rate", true)
                MainClickListener(2, activity).onClick(view)
            }
        }
    }
}
