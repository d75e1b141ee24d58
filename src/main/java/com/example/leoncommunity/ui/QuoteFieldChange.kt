package com.example.leoncommunity.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.input.TextFieldValue

/**
 * Makes the quote box effectively read-only while still letting the user drag a selection.
 */
internal class QuoteFieldChange(
    private val text: String,
    private val valueState: MutableState<TextFieldValue>,
) : (TextFieldValue) -> Unit {
    override fun invoke(it: TextFieldValue) {
        // Keep the source text fixed; only the selection moves.
        valueState.value = it.copy(text = text)
    }
}
