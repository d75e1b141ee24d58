/*
 * Singleton callback that forwards to VoicePlayer.stop and holds no state.
 */
package com.example.leoncommunity.ui

import com.example.leoncommunity.media.VoicePlayer

/** Останавливает плеер. */
internal object PlayerBarStop : () -> Unit {
    override fun invoke() {
        VoicePlayer.stop()
    }
}
