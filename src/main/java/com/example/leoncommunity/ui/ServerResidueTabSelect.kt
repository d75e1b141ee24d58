/*
 * Tab click handler that stores the clicked index as the current tab.
 */
package com.example.leoncommunity.ui

import androidx.compose.runtime.MutableState

class ServerResidueTabSelect(private val tab: MutableState<Int>) : (Int) -> Unit {
    override operator fun invoke(index: Int) { tab.value = index }
}
