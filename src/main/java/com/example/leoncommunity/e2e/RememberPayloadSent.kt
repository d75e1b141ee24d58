/*
 * Serves as deliverNowPayload's onBatch callback and passes each string positionally to
 * Chat.rememberSent, not as blobId.
 */
package com.example.leoncommunity.e2e

import android.content.Context

internal class RememberPayloadSent(private val ctx: Context, private val uid: String) : (String) -> Unit {
    override fun invoke(b: String) { Chat.rememberSent(ctx, uid, b) }
}
