/*
 * Fetches a voice message's media file, plays it, and switches output to the earpiece.
 */
package com.example.leoncommunity.ui

import android.content.Context
import android.util.Log

import com.example.leoncommunity.data.Api
import com.example.leoncommunity.data.Contact
import com.example.leoncommunity.data.Message
import com.example.leoncommunity.media.VoicePlayer

internal suspend fun playVoiceMessage(ctx: Context, v: Message, contact: Contact) {
    try {
        // v.media!! throws for a message with no media; that exception is caught and logged like a
        // fetch failure.
        val f = Api.mediaFile(ctx, v.media!!)
        VoicePlayer.play(ctx, v.id, f, contact.name)
        // Reached only when fetching and playing succeed.
        VoicePlayer.routeToEarpiece(true)
    } catch (e: Exception) {
        // Failures are only logged, and the caller gets no signal.
        Log.w("LeonVoice", "Voice message playback failed", e)
    }
}
