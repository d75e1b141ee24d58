/*
 * Applies a context-menu action, given as a string, to one message. Each call first closes the
 * menu. The when block then either rewrites shared state (reply, quote, edit, forward, select,
 * delete) or hands the message to helpers that save, sign, download, copy or pin it. Forward and
 * select use the ids list, while delete asks about the whole list of messages.
 */
package com.example.leoncommunity.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import com.example.leoncommunity.data.Message
import com.example.leoncommunity.data.PinnedRef
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class MessageActionHandler(
    private val message: Message,
    private val context: Context,
    private val scope: CoroutineScope,
    private val ids: List<Long>,
    private val all: List<Message>,
    private val menuFor: MutableState<Long?>,
    private val replyTo: MutableState<Message?>,
    private val quote: MutableState<String?>,
    private val editing: MutableState<Message?>,
    private val quoteFor: MutableState<Message?>,
    private val draft: MutableState<TextFieldValue>,
    private val messages: MutableState<List<Message>>,
    private val locallyDeleted: HashSet<Long>,
    private val pins: MutableState<List<PinnedRef>>,
    private val pinIndex: MutableState<Int>,
    private val error: MutableState<String?>,
    private val forwardIds: MutableState<List<Long>>,
    private val selection: MutableState<List<Long>>,
    private val deleteAsk: MutableState<List<Message>?>,
) : (String) -> Unit {
    override fun invoke(action: String) {
        // Cleared before dispatch, so the menu closes for every action, even a string the when
        // block does not match.
        menuFor.value = null
        when (action) {
            "reply" -> {
                // Starting a reply drops any pending quote and edit, so only one of the three is
                // active at a time.
                replyTo.value = message; quote.value = null; editing.value = null
            }
            "quote" -> {
                quoteFor.value = message
            }
            "edit" -> {
                editing.value = message; replyTo.value = null; quote.value = null
                // Loads the body into the draft with the cursor at its end. For example, a body of
                // "hi" puts the cursor at 2, and a null body gives an empty draft with the cursor
                // at 0.
                draft.value = TextFieldValue(message.body.orEmpty(), TextRange(message.body.orEmpty().length))
            }
            "save" -> scope.launch { saveAttachment(context, message) }
            "sign" -> signMessage(context, scope, message)
            "download" -> scope.launch { downloadAttachment(context, message) }
            "copy" -> copyText(context, listOf(message))
            "forward" -> forwardIds.value = ids
            "select" -> selection.value = ids
            "pin" -> togglePin(scope, context, messages, locallyDeleted, pins, pinIndex, error, message)
            "delete" -> deleteAsk.value = all
        }
    }
}
