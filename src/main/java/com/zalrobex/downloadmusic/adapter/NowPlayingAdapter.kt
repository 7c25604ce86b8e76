/*
 * Shows every song from the given list as a row and puts the playing marker only on the row whose
 * position equals indexPlaying. setIndexSongPlayer moves that position and redraws all rows, and a
 * tapped row passes its song and current position to the listener.
 */
package com.zalrobex.downloadmusic.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.zalrobex.downloadmusic.R
import com.zalrobex.downloadmusic.listener.SongOnClickListener
import com.zalrobex.downloadmusic.model.Song

/**
 * Lists songs, marks the playing one and reports taps. scrollToPosition is told where the playing
 * row is.
 */
class NowPlayingAdapter(
    private val songs: List<Song>,
    private val listener: SongOnClickListener,
    private val scrollToPosition: (Int) -> Unit
) : RecyclerView.Adapter<NowPlayingAdapter.SongHolder>() {

    /**
     * -1 matches no position, so no row shows the marker.
     */
    private var indexPlaying = -1

    class SongHolder(view: View) : RecyclerView.ViewHolder(view)

    /**
     * A null song clears the marker and skips the scroll. Otherwise pos is marked and passed on,
     * with no check against the list size.
     */
    fun setIndexSongPlayer(song: Song?, pos: Int) {
        indexPlaying = if (song == null) -1 else pos
        notifyDataSetChanged()
        if (song != null) scrollToPosition(pos)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        SongHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_song, parent, false))

    override fun onBindViewHolder(holder: SongHolder, position: Int) {
        val song = songs[position]
        holder.itemView.findViewById<TextView>(R.id.tvSongTitle).text = song.title
        holder.itemView.findViewById<TextView>(R.id.tvSongArtistItem).text = song.artist
        holder.itemView.findViewById<View>(R.id.ivPlaying).visibility =
            if (position == indexPlaying) View.VISIBLE else View.GONE
        // adapterPosition is read when the row is tapped, so it can be -1
        // (RecyclerView.NO_POSITION) while a layout is pending.
        holder.itemView.setOnClickListener { listener.onSongClick(song, holder.adapterPosition) }
    }

    override fun getItemCount() = songs.size
}
