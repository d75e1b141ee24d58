/*
 * Disposal result that stops the call engine when the enclosing Compose effect leaves composition.
 */
package com.example.leoncommunity.ui

import androidx.compose.runtime.DisposableEffectResult
import com.example.leoncommunity.call.CallEngine

private class CallScreen4OnDispose1(private val engine: CallEngine) : DisposableEffectResult {
    override fun dispose() {
        engine.stop()
    }
}
