package com.zalrobex.downloadmusic.model

import android.os.Parcel
import android.os.Parcelable

/**
 * One result of the online search: its title, and the search service's link that PareAudioUrl
 * resolves to the song's audio address.
 */
class VideoFromSearch(val title: String?, val link: String) : Parcelable {

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(title)
        dest.writeString(link)
    }

    override fun describeContents(): Int = 0

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<VideoFromSearch> {
            override fun createFromParcel(source: Parcel) = VideoFromSearch(source.readString(), source.readString()!!)
            override fun newArray(size: Int) = arrayOfNulls<VideoFromSearch>(size)
        }
    }
}
