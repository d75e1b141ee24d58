/*
 * Toggles the message's ids in the selection, then closes the message menu by clearing menuFor.
 */
package com.example.leoncommunity.ui

import androidx.compose.runtime.MutableState

internal class SelectMessage(
    private val ids: List<Long>,
    private val selection: MutableState<List<Long>>,
    private val menuFor: MutableState<Long?>,
) : () -> Unit {
    override fun invoke() {
        toggleSelection(ids, selection); menuFor.value = null
    }
}
