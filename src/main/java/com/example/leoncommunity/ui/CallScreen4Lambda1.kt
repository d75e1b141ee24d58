/*
 * Writes each call state it receives into the shared Compose state, so composables reading that
 * state recompose.
 */
package com.example.leoncommunity.ui

import androidx.compose.runtime.MutableState
import com.example.leoncommunity.call.CallUiState

private class CallScreen4Lambda1(private val uiDelegate: MutableState<CallUiState>) : (CallUiState) -> Unit {
    override fun invoke(it: CallUiState) {
        uiDelegate.value = it
    }
}
