/*
 * Starts a reply to a message unless its kind begins with "call_". It clears any quote and edit,
 * so only the reply stays active.
 */
package com.example.leoncommunity.ui

import androidx.compose.runtime.MutableState
import com.example.leoncommunity.data.Message

internal class ReplyIfNotCall(
    private val message: Message,
    private val replyTo: MutableState<Message?>,
    private val quote: MutableState<String?>,
    private val editing: MutableState<Message?>,
) : () -> Unit {
    override fun invoke() {
        if (!message.kind.startsWith("call_")) {
            replyTo.value = message; quote.value = null; editing.value = null
        }
    }
}
