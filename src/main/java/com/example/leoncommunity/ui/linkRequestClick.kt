/*
 * Builds a click handler that first clears the pending request state and then sends the link
 * request in a coroutine.
 */
package com.example.leoncommunity.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.example.leoncommunity.e2e.E2e
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The handler returns at once, because sending runs asynchronously in scope and sendLinkRequest
 * ignores any failures.
 */
fun linkRequestClick(
    scope: CoroutineScope,
    requestState: MutableState<E2e.MyDevice?>,
    ctx: Context,
    device: E2e.MyDevice,
): () -> Unit = {
    requestState.value = null
    scope.launch { sendLinkRequest(ctx, device) }
}
