/*
 * Adapts a String callback so that each message goes to CallEngine.sendChat.
 */
package com.example.leoncommunity.ui

import com.example.leoncommunity.call.CallEngine

private class ChatSender(private val engine: CallEngine) : (String) -> Unit {
    override fun invoke(message: String) {
        engine.sendChat(message)
    }
}
