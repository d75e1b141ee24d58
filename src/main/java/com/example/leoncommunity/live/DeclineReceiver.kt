package com.example.leoncommunity.live

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/** The Decline action of the incoming-call notification: declines without opening any screen. */
class DeclineReceiver : BroadcastReceiver() {
    override fun onReceive(ctx: Context, intent: Intent) {
        IncomingCall.decline(ctx.applicationContext)
    }
}
