/*
 * Click action that selects a tab by writing its key into the shared tab state.
 */
package com.example.leoncommunity.ui

import androidx.compose.runtime.MutableState

private class TabSelectAction(
    private val key: String,
    private val tab: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        tab.value = key
    }
}
