/*
 * Handles the reply bar's cancel button, where edit mode takes precedence over an in-progress
 * reply.
 */
package com.example.leoncommunity.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.input.TextFieldValue
import com.example.leoncommunity.data.Message

/** Cancels edit mode (clearing the draft) or the in-progress reply compose. */
internal class ReplyBarCancelAction(
    private val editingState: MutableState<Message?>,
    private val draftState: MutableState<TextFieldValue>,
    private val replyToState: MutableState<Message?>,
    private val quoteState: MutableState<String?>
) : () -> Unit {
    override fun invoke() {
        if (getEditing(editingState) != null) {
            // Both steps run together, so leaving edit mode also empties the composer of the
            // edited text, while the reply and quote state stay as they were.
            setEditing(editingState, null); setDraft(draftState, TextFieldValue(""))
        } else clearCompose(replyToState, quoteState)
    }
}
