/*
 * Builds the click handler that closes the reset dialog without resetting anything.
 */
package com.example.leoncommunity.ui

internal fun cancelResetAction(confirmReset: androidx.compose.runtime.MutableState<Boolean>): () -> Unit = {
    confirmReset.value = false
}
