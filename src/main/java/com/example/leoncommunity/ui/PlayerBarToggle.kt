/*
 * Singleton callback that forwards to VoicePlayer.toggle and holds no state of its own.
 */
package com.example.leoncommunity.ui

import com.example.leoncommunity.media.VoicePlayer

/** Переключает паузу/воспроизведение. */
internal object PlayerBarToggle : () -> Unit {
    override fun invoke() {
        VoicePlayer.toggle()
    }
}
