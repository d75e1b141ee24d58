package com.example.leoncommunity.ui

import androidx.compose.ui.geometry.Offset

import com.example.leoncommunity.data.Message

/**
 * CallPill tap — a live pill joins the call (when it has a room); an ended one
 * falls back to the bubble tap.
 */
internal class CallPillTap(
    private val ended: Boolean,
    private val message: Message,
    private val onTap: () -> Unit,
    private val onJoinCall: (String, Boolean) -> Unit,
    private val video: Boolean,
) : (Offset) -> Unit {
    override fun invoke(offset: Offset) {
        // A live pill with a null room does nothing: it neither joins nor falls back to onTap.
        if (!ended) {
            val room = message.room
            if (room != null) onJoinCall(room, video)
        } else {
            onTap()
        }
    }
}
