/*
 * No-argument callback that switches editing mode on; OnShotEdited switches it back off.
 */
package com.example.leoncommunity.ui

import androidx.compose.runtime.MutableState

internal class SetEditingTrue(
    private val editingState: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        editingState.value = true
    }
}
