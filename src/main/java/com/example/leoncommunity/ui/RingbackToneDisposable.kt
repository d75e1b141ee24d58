package com.example.leoncommunity.ui

import android.media.ToneGenerator
import androidx.compose.runtime.DisposableEffectResult

/** Stops and releases the ringback tone; failures while doing so are ignored. */
class RingbackToneDisposable(private val tone: ToneGenerator?) : DisposableEffectResult {
    override fun dispose() {
        try {
            // Stop comes before release; a null tone makes both calls no-ops.
            tone?.stopTone()
            tone?.release()
        } catch (_: Exception) {
        }
    }
}
