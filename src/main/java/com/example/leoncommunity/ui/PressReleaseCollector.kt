/*
 * Watches a field's interactions and, on a press release while the emoji panel is showing,
 * switches input to the keyboard.
 */
package com.example.leoncommunity.ui

import androidx.compose.foundation.interaction.Interaction
import androidx.compose.foundation.interaction.PressInteraction
import androidx.compose.runtime.MutableState
import androidx.compose.ui.platform.SoftwareKeyboardController
import kotlinx.coroutines.flow.FlowCollector

private class PressReleaseCollector(
    private val keyboard: SoftwareKeyboardController?,
    private val showEmojiState: MutableState<Boolean>,
    private val toKeyboardState: MutableState<Boolean>,
) : FlowCollector<Interaction> {
    override suspend fun emit(value: Interaction) {
        // Only a completed press counts; press starts and cancels are ignored.
        if (value is PressInteraction.Release) {
            if (showEmojiState.value) {
                // Marks the move to the keyboard, hides the emoji panel, then shows the keyboard
                // if a controller exists.
                toKeyboardState.value = true
                showEmojiState.value = false
                keyboard?.show()
            }
        }
    }
}
