/*
 * Tap callback that ignores the tap offset and runs the handler currently held in the given State.
 */
package com.example.leoncommunity.ui

import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset

/** Вызывает текущий обработчик tap из состояния. */
private class MessageRowTap(
    private val tapDelegate: State<() -> Unit>,
) : (Offset) -> Unit {
    override fun invoke(offset: Offset) {
        tapDelegate.value.invoke()
    }
}
