/*
 * Mute toggle that negates the muted flag read from the shared call state and passes it to the
 * engine, leaving the state untouched.
 */
package com.example.leoncommunity.ui

import androidx.compose.runtime.MutableState
import com.example.leoncommunity.call.CallEngine
import com.example.leoncommunity.call.CallUiState

private class CallScreen7MuteAction(private val engine: CallEngine, private val uiDelegate: MutableState<CallUiState>) : () -> Unit {
    override fun invoke() {
        engine.setMuted(!uiDelegate.value.muted)
    }
}
