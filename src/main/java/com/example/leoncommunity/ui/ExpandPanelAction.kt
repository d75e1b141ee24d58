/*
 * A callable that sets the shared expanded flag to true each time it runs.
 */
package com.example.leoncommunity.ui

import androidx.compose.runtime.MutableState

internal class ExpandPanelAction(private val expanded: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        expanded.value = true
    }
}
