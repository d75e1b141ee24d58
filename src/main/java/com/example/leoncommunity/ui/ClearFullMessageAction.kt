package com.example.leoncommunity.ui

import androidx.compose.runtime.MutableState
import com.example.leoncommunity.data.FeedbackMessage

/** Clears the message that is shown in full. */
internal class ClearFullMessageAction(
    private val full: MutableState<Pair<FeedbackMessage, Int>?>,
) : () -> Unit {
    override fun invoke() {
        // Null clears the message and its paired number in one write.
        full.value = null
    }
}
