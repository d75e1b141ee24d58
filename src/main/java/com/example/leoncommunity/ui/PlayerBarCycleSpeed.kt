/*
 * Stateless singleton callback that delegates to VoicePlayer.cycleSpeed and takes no arguments.
 */
package com.example.leoncommunity.ui

import com.example.leoncommunity.media.VoicePlayer

/** Переключает скорость воспроизведения. */
internal object PlayerBarCycleSpeed : () -> Unit {
    override fun invoke() {
        VoicePlayer.cycleSpeed()
    }
}
