/*
 * Opens chat by setting the local chatShown flag first, then telling the engine; repeated calls
 * leave both set to true.
 */
package com.example.leoncommunity.ui

import androidx.compose.runtime.MutableState
import com.example.leoncommunity.call.CallEngine

private class CallScreen7OpenChatAction(private val engine: CallEngine, private val chatShown: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        chatShown.value = true
        engine.setChatOpen(true)
    }
}
