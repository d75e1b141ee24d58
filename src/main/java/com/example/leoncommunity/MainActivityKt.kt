package com.example.leoncommunity

import android.content.Context
import com.example.leoncommunity.data.Api
import com.example.leoncommunity.data.CallInfo
import com.example.leoncommunity.data.Contact
import com.example.leoncommunity.live.Push

private val notifLauncher: (Boolean) -> Unit = {}

// ---------------- helpers ----------------

private suspend fun callInfo(ctx: Context, contact: Contact, video: Boolean): CallInfo =
    Api.startCall(ctx, contact.id, video)

/**
 * Push registration is removed first, then Api.logout runs with the same context.
 */
private fun logout(ctx: Context) {
    Push.unregister(ctx)
    Api.logout(ctx)
}
