/*
 * Inflates the player_view layout into itself and starts hidden. It forwards a tap on the whole
 * view and its three buttons to an OnClickControlListener. The two initDataView overloads fill the
 * title and artist from a local Song or from an online result. An online result has no artist, so
 * the unknow string is shown instead. setPlayerState swaps the toggle's icon, and pbPlayerView
 * looks up the progress bar on every call.
 */
package com.zalrobex.downloadmusic.widget

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import com.akexorcist.roundcornerprogressbar.RoundCornerProgressBar
import com.zalrobex.downloadmusic.R
import com.zalrobex.downloadmusic.model.Song
import com.zalrobex.downloadmusic.model.VideoFromSearch

/**
 * The mini player at the bottom of a screen: the playing song, its progress and the prev / toggle /
 * next buttons. It stays hidden until MusicPlayerService shows it.
 */
class PlayerView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    LinearLayout(context, attrs) {

    /**
     * A tap on the whole view calls onClickControl, and each button calls its own method.
     */
    interface OnClickControlListener {
        fun onClickControl()
        fun onPriveClick()
        fun onToggleClick()
        fun onNextClick()
    }

    private val tvSongName: TextView
    private val tvSongArtist: TextView
    private val btnToggle: ImageButton

    init {
        orientation = VERTICAL
        // With attachToRoot set to true, the layout's views become children of this LinearLayout.
        LayoutInflater.from(context).inflate(R.layout.player_view, this, true)
        tvSongName = findViewById(R.id.tvSongName)
        tvSongArtist = findViewById(R.id.tvSongArtist)
        btnToggle = findViewById(R.id.btnTogglePlayer)
        // GONE also takes the view out of the screen's layout until it is made visible.
        visibility = View.GONE
    }

    fun setOnClickConTrolListener(listener: OnClickControlListener, context: Context) {
        setOnClickListener { listener.onClickControl() }
        findViewById<View>(R.id.btnPrivePlayer).setOnClickListener { listener.onPriveClick() }
        btnToggle.setOnClickListener { listener.onToggleClick() }
        findViewById<View>(R.id.btnNextPlayer).setOnClickListener { listener.onNextClick() }
    }

    fun initDataView(song: Song?) {
        // A null song clears both texts.
        tvSongName.text = song?.title
        tvSongArtist.text = song?.artist
    }

    fun initDataView(videoFromSearch: VideoFromSearch?) {
        tvSongName.text = videoFromSearch?.title
        tvSongArtist.text = context.getString(R.string.unknow)
    }

    fun setPlayerState(isPlaying: Boolean) {
        // While playing, the button shows the pause icon, and while paused, the play icon.
        btnToggle.setImageResource(if (isPlaying) R.drawable.pause_ipod else R.drawable.play_ipod)
    }

    fun pbPlayerView(): RoundCornerProgressBar = findViewById(R.id.pbPlayerView)
}
