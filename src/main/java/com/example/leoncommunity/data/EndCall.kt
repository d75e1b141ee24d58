package com.example.leoncommunity.data

import android.content.Context

import com.example.leoncommunity.e2e.Chat

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Anruf beenden: lokal vermerken und den Server benachrichtigen; Fehler werden ignoriert. */
suspend fun endCall(ctx: Context, code: String, reason: String, durSec: Long) {
    withContext(Dispatchers.IO) {
        // Separate try blocks, so a failure to record locally never skips notifying the server
        // below.
        try { Chat.callEnded(ctx, code, reason, durSec) } catch (_: Exception) {}
        try { Api.post("${Api.BASE}/community/call/$code/end", "{}", Api.token(ctx)) } catch (_: Exception) {}
    }
}
