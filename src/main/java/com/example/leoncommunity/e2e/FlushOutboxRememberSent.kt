package com.example.leoncommunity.e2e

import android.content.Context

/** Remembers one sent blob through [Chat.rememberSent]. */
internal class FlushOutboxRememberSent(private val ctx: Context, private val uid: String) :
    (String) -> Unit {
    /**
     * Every blob is recorded under the one uid fixed at construction.
     */
    override fun invoke(b: String) = Chat.rememberSent(ctx, uid, b)
}
