/*
 * Builds a cancel handler that only resets confirmClear, leaving the chat untouched.
 */
package com.example.leoncommunity.ui

import androidx.compose.runtime.MutableState

internal fun dismissConfirmClear(confirmClear: MutableState<Boolean>): () -> Unit = { confirmClear.value = false }
