/*
 * Callback that sets the shared bigPhoto state to false when invoked.
 */
package com.example.leoncommunity.ui

import androidx.compose.runtime.MutableState

internal class BigPhotoDismiss(
    private val bigPhoto: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        bigPhoto.value = false
    }
}
