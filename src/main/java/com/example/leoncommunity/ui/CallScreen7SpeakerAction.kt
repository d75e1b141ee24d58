/*
 * Speaker toggle that negates the speakerOn flag read from the shared call state and asks the
 * engine for that value, without writing the state.
 */
package com.example.leoncommunity.ui

import androidx.compose.runtime.MutableState
import com.example.leoncommunity.call.CallEngine
import com.example.leoncommunity.call.CallUiState

private class CallScreen7SpeakerAction(private val engine: CallEngine, private val uiDelegate: MutableState<CallUiState>) : () -> Unit {
    override fun invoke() {
        engine.setSpeakerOn(!uiDelegate.value.speakerOn)
    }
}
