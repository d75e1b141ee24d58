/*
 * Increments the refresh counter, so each tap gives a new value, for example 3 to 4.
 */
package com.example.leoncommunity.ui

import androidx.compose.runtime.MutableState

class ServerResidueRefreshAction(private val refresh: MutableState<Int>) : () -> Unit {
    override operator fun invoke() { refresh.value = refresh.value + 1 }
}
