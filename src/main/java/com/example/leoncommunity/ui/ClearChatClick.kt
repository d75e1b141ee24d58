/*
 * Builds the handler that confirms clearing a chat.
 */
package com.example.leoncommunity.ui

import android.content.Context

import androidx.compose.runtime.MutableState

import com.example.leoncommunity.data.Contact

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The lambda resets confirmClear at once, then launches clearChatAndBack, so the flag drops before
 * the network call completes.
 */
internal fun clearChatClick(scope: CoroutineScope, confirmClear: MutableState<Boolean>, ctx: Context, contact: Contact, onBack: () -> Unit, error: MutableState<String>): () -> Unit = {
    confirmClear.value = false
    scope.launch { clearChatAndBack(ctx, contact, onBack, error) }
}
