package com.zalrobex.downloadmusic

import android.media.AudioTrack
import android.os.SystemClock
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowAudioTrack

/**
 * The host's audio output: it plays what it is given at the pace of the test's clock, as a device
 * plays in real time, where Robolectric's own track takes every sample at once.
 */
@Implements(AudioTrack::class)
class HostAudioTrack : ShadowAudioTrack() {
    @RealObject
    private lateinit var track: AudioTrack
    private var frames = 0L
    private var last = 0L

    @Implementation
    override fun getPlaybackHeadPosition(): Int {
        val now = SystemClock.uptimeMillis()
        if (track.playState == AudioTrack.PLAYSTATE_PLAYING) frames += (now - last) * track.sampleRate / 1000
        last = now
        frames = minOf(frames, super.getPlaybackHeadPosition().toLong())
        return frames.toInt()
    }
}
