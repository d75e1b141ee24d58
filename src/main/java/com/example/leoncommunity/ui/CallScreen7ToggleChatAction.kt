/*
 * Flips the local chatShown flag, then sends the new value to the engine; for example, false
 * becomes true and true is sent.
 */
package com.example.leoncommunity.ui

import androidx.compose.runtime.MutableState
import com.example.leoncommunity.call.CallEngine

private class CallScreen7ToggleChatAction(private val engine: CallEngine, private val chatShown: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        chatShown.value = !chatShown.value
        engine.setChatOpen(chatShown.value)
    }
}
