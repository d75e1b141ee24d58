package com.example.leoncommunity.ui

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState

/** Closes the menu and hides the tab; Settings → Privacy brings it back. */
internal class SecureShotButtonHideTab(private val ctx: Context, private val menu: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        // The menu is closed first so it is not left open over a hidden tab.
        menu.value = false
        // Disables the tab setting itself, not just the collapsed state.
        SecureShot.set(ctx, false)
        Toast.makeText(ctx, "Screenshot tab hidden — Settings → Privacy brings it back", Toast.LENGTH_LONG).show()
    }
}
