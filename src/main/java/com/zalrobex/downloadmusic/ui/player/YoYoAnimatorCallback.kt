/*
 * Sets the now-playing list's visibility when a YoYo animation calls back. The list is found
 * through the toggle listener's activity.
 */
package com.zalrobex.downloadmusic.ui.player

import android.animation.Animator
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.daimajia.androidanimations.library.YoYo
import com.zalrobex.downloadmusic.R

class YoYoAnimatorCallback(private val id: Int, private val toggleListener: NowPlayingToggleListener) : YoYo.AnimatorCallback {


    override fun call(animator: Animator?) {
        // Id 0 shows the list and id 1 hides it with GONE. Any other id does nothing.
        when (id) {
            0 -> toggleListener.activity.findViewById<RecyclerView>(R.id.rvNowPlaying).visibility = View.VISIBLE
            1 -> toggleListener.activity.findViewById<RecyclerView>(R.id.rvNowPlaying).visibility = View.GONE
        }
    }


}
