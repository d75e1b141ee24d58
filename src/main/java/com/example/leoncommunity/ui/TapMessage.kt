/*
 * A tap toggles the message's ids while a selection exists. Otherwise it hides the keyboard and
 * opens this message's menu.
 */
package com.example.leoncommunity.ui

import android.os.SystemClock
import androidx.compose.runtime.MutableState
import androidx.compose.ui.platform.SoftwareKeyboardController
import com.example.leoncommunity.data.Message

internal class TapMessage(
    private val keyboard: SoftwareKeyboardController?,
    private val message: Message,
    private val selection: MutableState<List<Long>>,
    private val ids: List<Long>,
    private val menuClosedAt: MutableState<Long>,
    private val menuFor: MutableState<Long?>,
) : () -> Unit {
    override fun invoke() {
        if (selection.value.isNotEmpty()) toggleSelection(ids, selection)
        // Ignore a tap that arrives right after the menu was closed
        else if (SystemClock.uptimeMillis() - menuClosedAt.value >= 400) {
            // For example, if the menu closed at 1000 ms, a tap at 1300 ms gives 300 and is
            // ignored, while a tap at 1400 ms opens the menu.
            keyboard?.hide(); menuFor.value = message.id
        }
    }
}
