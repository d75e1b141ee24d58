/*
 * When disposed, clears VoicePlayer.bubbleShowing, but only if this effect was created with
 * showing true.
 */
package com.example.leoncommunity.ui

import androidx.compose.runtime.DisposableEffectResult
import com.example.leoncommunity.media.VoicePlayer

private class BubbleShowingDisposable(private val showing: Boolean) : DisposableEffectResult {
    override fun dispose() {
        if (showing) VoicePlayer.bubbleShowing = false
    }
}
