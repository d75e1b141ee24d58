/*
 * Long-press callback that ignores the press offset and runs whatever handler the State holds when
 * the press fires.
 */
package com.example.leoncommunity.ui

import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset

/** Вызывает текущий обработчик long-press из состояния. */
private class MessageRowLongPress(
    private val longDelegate: State<() -> Unit>,
) : (Offset) -> Unit {
    override fun invoke(offset: Offset) {
        longDelegate.value.invoke()
    }
}
