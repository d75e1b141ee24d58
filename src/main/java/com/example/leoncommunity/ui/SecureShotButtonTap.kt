package com.example.leoncommunity.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset

/** Bumps the awake counter and toggles the menu. */
internal class SecureShotButtonTap(private val awake: MutableIntState, private val menu: MutableState<Boolean>) : (Offset) -> Unit {
    override fun invoke(it: Offset) {
        // Increases on every tap, whether it opens or closes the menu, and is never reset here.
        awake.intValue = awake.intValue + 1
        menu.value = !menu.value
    }
}

/** A long press on the tab wakes it and opens or closes its menu. */
internal fun secureShotLongPress(awake: MutableIntState, menu: MutableState<Boolean>) = SecureShotButtonTap(awake, menu)
