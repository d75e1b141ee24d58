/*
 * Opens a message in the viewer by storing it in the shared viewer state.
 */
package com.example.leoncommunity.ui

import androidx.compose.runtime.MutableState
import com.example.leoncommunity.data.Message

internal class SetViewer(private val viewer: MutableState<Message?>) : (Message) -> Unit {
    override fun invoke(message: Message) {
        viewer.value = message
    }
}
