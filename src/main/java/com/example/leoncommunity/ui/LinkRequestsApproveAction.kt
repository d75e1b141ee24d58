/*
 * Handles approving a link request: it clears request to dismiss the prompt, then launches
 * approval and linking in the given scope, so the tap returns before that work ends.
 */
package com.example.leoncommunity.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.example.leoncommunity.e2e.E2e
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class LinkRequestsApproveAction(private val scope: CoroutineScope, private val request: MutableState<E2e.MyDevice?>, private val onLinked: (Long) -> Unit, private val device: E2e.MyDevice, private val ctx: Context) : () -> Unit {
    override operator fun invoke() {
        request.value = null
        scope.launch(block = LinkRequestsApproveAndLink(onLinked, device, ctx))
    }
}
