/*
 * Sets the shared password-open flag to true each time it is invoked.
 */
package com.example.leoncommunity.ui

import androidx.compose.runtime.MutableState

internal class OpenPasswordAction(
    private val pwOpenState: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        pwOpenState.value = true
    }
}
