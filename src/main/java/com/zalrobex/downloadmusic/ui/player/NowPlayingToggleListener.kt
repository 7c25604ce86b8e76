/*
 * Shows or hides the now-playing list with an animation each time the view is clicked. A hidden
 * list bounces in, and a visible one zooms out. Visibility is changed through YoYoAnimatorCallback
 * at the animation's start or end. In online mode, a not-supported message is shown instead.
 * Nothing happens when the music service is null.
 */
package com.zalrobex.downloadmusic.ui.player

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.daimajia.androidanimations.library.Techniques
import com.daimajia.androidanimations.library.YoYo
import com.zalrobex.downloadmusic.R

class NowPlayingToggleListener(val activity: PlayerActivity) : View.OnClickListener {


    override fun onClick(view: View?) {
        activity.musicPlayerService?.let {
            if (!it.IS_ONLINE) {
                if (activity.findViewById<RecyclerView>(R.id.rvNowPlaying).visibility == View.GONE) {
                    // Callback id 0 sets VISIBLE when the animation starts, so the bounce plays on
                    // a visible list rather than a gone one.
                    YoYo.with(Techniques.BounceIn)
                            .duration(400)
                            .onStart(YoYoAnimatorCallback(0, this))
                            .repeat(0)
                            .playOn(activity.findViewById<RecyclerView>(R.id.rvNowPlaying))
                } else {
                    // Callback id 1 sets GONE only when the animation ends, so the zoom-out stays
                    // visible until it finishes.
                    YoYo.with(Techniques.ZoomOut)
                            .duration(400)
                            .repeat(0)
                            .onEnd(YoYoAnimatorCallback(1, this))
                            .playOn(activity.findViewById<RecyclerView>(R.id.rvNowPlaying))
                }
            } else {
                activity.showMessage(activity.getString(R.string.not_support_online))
            }
        }
    }


}
