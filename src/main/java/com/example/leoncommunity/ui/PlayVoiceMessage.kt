package com.example.leoncommunity.ui

import android.content.Context

import com.example.leoncommunity.data.Api
import com.example.leoncommunity.data.Contact
import com.example.leoncommunity.data.Message
import com.example.leoncommunity.media.VoicePlayer

internal suspend fun playVoiceMessage(ctx: Context, v: Message, contact: Contact) {
    try {
        val f = Api.mediaFile(ctx, v.media!!)
        VoicePlayer.play(ctx, v.id, f, contact.name)
    } catch (_: Exception) {}
    // Reached even when fetching or playing fails, because those exceptions are swallowed.
    VoicePlayer.routeToEarpiece(true)
}
