package com.example.leoncommunity.ui

import androidx.compose.runtime.MutableState

// Switches the attach sheet to the contact tab.
internal class SelectContactTab(private val tab: MutableState<String>) : () -> Unit {
    /**
     * Must equal the "contact" key that AttachTabsContent checks for selection.
     */
    override fun invoke() { tab.value = "contact" }
}
