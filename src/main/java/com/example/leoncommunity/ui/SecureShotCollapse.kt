package com.example.leoncommunity.ui

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

// Weckt den Button, schließt das Menü und klappt SecureShot zu.
internal class SecureShotCollapse(
    private val ctx: Context,
    private val awake: MutableIntState,
    private val menu: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // Incrementing rather than setting a value changes awake on every collapse, even if
        // already awake.
        awake.intValue += 1
        menu.value = false
        SecureShot.setCollapsed(ctx, true)
    }
}
