/*
 * Function object that smoothly scrolls the activity's now-playing RecyclerView to the given
 * position.
 */
package com.zalrobex.downloadmusic.ui.player

import androidx.recyclerview.widget.RecyclerView
import com.zalrobex.downloadmusic.R

class ScrollToPositionListener(private val activity: PlayerActivity) : (Int) -> Unit {


    override fun invoke(position: Int) {
        activity.findViewById<RecyclerView>(R.id.rvNowPlaying).smoothScrollToPosition(position)
    }


}
