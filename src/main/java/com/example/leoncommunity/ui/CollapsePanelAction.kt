/*
 * A callable that sets the shared expanded flag to false each time it runs.
 */
package com.example.leoncommunity.ui

import androidx.compose.runtime.MutableState

private class CollapsePanelAction(private val expanded: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        expanded.value = false
    }
}
