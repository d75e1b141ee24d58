/*
 * Hands the current picked ids to onPick when the send action fires.
 */
package com.example.leoncommunity.ui

import androidx.compose.runtime.MutableState

internal class ForwardPickerSendClick(
    private val onPick: (List<Long>) -> Unit,
    private val picked: MutableState<List<Long>>,
) : () -> Unit {
    override fun invoke() {
        onPick(picked.value)
    }
}
