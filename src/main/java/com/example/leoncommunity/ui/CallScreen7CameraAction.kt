/*
 * Camera toggle that reads cameraOn from the shared call state and asks the engine for the
 * opposite; the state itself is not written here.
 */
package com.example.leoncommunity.ui

import androidx.compose.runtime.MutableState
import com.example.leoncommunity.call.CallEngine
import com.example.leoncommunity.call.CallUiState

private class CallScreen7CameraAction(private val engine: CallEngine, private val uiDelegate: MutableState<CallUiState>) : () -> Unit {
    override fun invoke() {
        engine.setCameraEnabled(!uiDelegate.value.cameraOn)
    }
}
