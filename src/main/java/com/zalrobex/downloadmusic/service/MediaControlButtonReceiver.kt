/*
 * Maps a key-down media button press to a Control action and posts it on the default EventBus.
 * Other intents, missing key events and unlisted keys post nothing.
 */
package com.zalrobex.downloadmusic.service

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.view.KeyEvent
import com.zalrobex.downloadmusic.bus.Control
import org.greenrobot.eventbus.EventBus

/**
 * Turns the media buttons of a headset or a remote into the service's toggle, next and previous.
 */
class MediaControlButtonReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != Intent.ACTION_MEDIA_BUTTON) return
        val event = intent.getParcelableExtra<KeyEvent>(Intent.EXTRA_KEY_EVENT) ?: return
        // A press also sends a key-up, so acting only on key-down posts one action per press.
        if (event.action != KeyEvent.ACTION_DOWN) return
        val action = when (event.keyCode) {
            // Play, pause, play/pause and the headset hook all give the same toggle.
            KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, KeyEvent.KEYCODE_HEADSETHOOK,
            KeyEvent.KEYCODE_MEDIA_PLAY, KeyEvent.KEYCODE_MEDIA_PAUSE -> "com.zalrobex.downloadmusic.action_togle"
            KeyEvent.KEYCODE_MEDIA_NEXT -> "com.zalrobex.downloadmusic.action_next"
            KeyEvent.KEYCODE_MEDIA_PREVIOUS -> "com.zalrobex.downloadmusic.action_prive"
            else -> return
        }
        EventBus.getDefault().post(Control(action))
    }
}
