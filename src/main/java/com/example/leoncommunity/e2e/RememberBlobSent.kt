/*
 * A callback that records each received string as the blobId sent under the stored uid, through
 * Chat.rememberSent.
 */
package com.example.leoncommunity.e2e

import android.content.Context

internal class RememberBlobSent(private val ctx: Context, private val uid: String) : (String) -> Unit {

    override fun invoke(b: String) { Chat.rememberSent(ctx, uid, blobId = b) }
}
