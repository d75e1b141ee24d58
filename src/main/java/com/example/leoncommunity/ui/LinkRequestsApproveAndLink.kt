/*
 * Approves a device on the IO dispatcher, then passes its id to onLinked, shows a progress toast
 * and starts sending chat history to that device.
 */
package com.example.leoncommunity.ui

import android.content.Context
import android.widget.Toast
import com.example.leoncommunity.e2e.Chat
import com.example.leoncommunity.e2e.E2e
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class LinkRequestsApproveAndLink(private val onLinked: (Long) -> Unit, private val device: E2e.MyDevice, private val ctx: Context) : suspend (CoroutineScope) -> Unit {
    override suspend operator fun invoke(scope: CoroutineScope) {
        // If approval throws, the toast shows the exception message, or a fallback text when the
        // message is null, and the method returns, so the linking steps never run.
        try { withContext(Dispatchers.IO, LinkRequestsApprove(ctx, device)) } catch (e: Exception) { Toast.makeText(ctx, e.message ?: "Couldn't approve", Toast.LENGTH_LONG).show(); return }
        // An error from onLinked or from starting the history send gets the same toast, but the
        // approval has already gone through.
        try {
            onLinked(device.id)
            Toast.makeText(ctx, "Linked — sending your chat history…", Toast.LENGTH_SHORT).show()
            Chat.sendHistoryInBackground(ctx, device.id)
        } catch (e: Exception) { Toast.makeText(ctx, e.message ?: "Couldn't approve", Toast.LENGTH_LONG).show() }
    }
}
