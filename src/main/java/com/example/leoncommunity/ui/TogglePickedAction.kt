package com.example.leoncommunity.ui

import androidx.compose.runtime.MutableState

// Removes the target's id from the picked list when it is selected, adds it otherwise.
private class TogglePickedAction(
    private val on: Boolean,
    private val target: Target,
    private val picked: MutableState<List<Long>>
) : () -> Unit {
    override fun invoke() {
        // minus drops only the first matching id and plus appends without checking, so on must
        // reflect current membership.
        picked.value = if (on) picked.value.minus(target.id) else picked.value.plus(target.id)
    }
}
