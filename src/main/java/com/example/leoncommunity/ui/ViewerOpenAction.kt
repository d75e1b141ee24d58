/*
 * Click action that stores its message in the shared viewer state, replacing any message held
 * before.
 */
package com.example.leoncommunity.ui

import androidx.compose.runtime.MutableState

import com.example.leoncommunity.data.Message

private class ViewerOpenAction(
    private val message: Message,
    private val viewer: MutableState<Message?>,
) : () -> Unit {
    override fun invoke() {
        viewer.value = message
    }
}
