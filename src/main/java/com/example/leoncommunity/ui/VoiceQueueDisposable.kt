/*
 * On disposal, sets VoicePlayer.next to mine when the player has a key and belongs to this chat,
 * otherwise to other.
 */
package com.example.leoncommunity.ui

import androidx.compose.runtime.DisposableEffectResult
import com.example.leoncommunity.media.VoicePlayer

private class VoiceQueueDisposable(
    private val chatId: Long,
    private val mine: suspend (Long) -> Unit,
    private val other: suspend (Long) -> Unit,
) : DisposableEffectResult {
    override fun dispose() {
        VoicePlayer.next = if (VoicePlayer.key != null && VoicePlayer.chatId == chatId) mine else other
    }
}
