package com.example.leoncommunity.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.input.TextFieldValue

/**
 * Selection indices are clamped to the source text, so a stale or out-of-range selection never
 * makes substring throw.
 */
internal class QuoteSelectionAction(
    private val text: String,
    private val onQuote: (String) -> Unit,
    private val valueState: MutableState<TextFieldValue>,
) : () -> Unit {
    override fun invoke() {
        val quote = valueState.value
        // Quote exactly what's highlighted in the box; if the selection is
        // empty / collapsed, quote the whole text.
        val a = minOf(quote.selection.start, quote.selection.end).coerceIn(0, text.length)
        val b =
            maxOf(quote.selection.start, quote.selection.end).coerceIn(0, text.length)
        val selected = (if (b > a) text.substring(a, b) else text).trim()
        // A selection of only whitespace trims to empty, so the whole text is quoted.
        onQuote(selected.ifEmpty { text })
    }
}
