package com.example.leoncommunity.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue

/** Inserts the given text at the caret, replacing the active selection. */
internal class DraftInsertCallback(private val draftState: MutableState<TextFieldValue>) : (String) -> Unit {
    override fun invoke(emoji: String) {
        val d = getDraft(draftState)
        val text = d.text
        // min/max so a reversed selection is replaced rather than duplicated
        val from = d.selection.min.coerceIn(0, text.length)
        // Clamping keeps both substring bounds within the text even if the selection exceeds its
        // length.
        val to = d.selection.max.coerceIn(0, text.length)
        val newText = text.substring(0, from) + emoji + text.substring(to)
        // Collapses the selection after the insert, e.g. "abc" with 1..2 selected plus "X" gives
        // "aXc", caret 2.
        setDraft(draftState, TextFieldValue(newText, TextRange(from + emoji.length)))
    }
}
