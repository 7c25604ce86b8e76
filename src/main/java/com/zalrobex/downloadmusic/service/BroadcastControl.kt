package com.zalrobex.downloadmusic.service

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.zalrobex.downloadmusic.bus.Control
import org.greenrobot.eventbus.EventBus

/**
 * Receives the notification's button broadcasts and hands each action to MusicPlayerService.
 */
class BroadcastControl : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        intent.action?.let { EventBus.getDefault().post(Control(it)) }
    }
}
