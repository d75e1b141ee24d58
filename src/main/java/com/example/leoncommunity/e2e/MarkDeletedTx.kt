/*
 * Wraps Chat.markDeleted as a callback that receives a database, so the stored peer and uid are
 * marked on the SQLiteDatabase passed in.
 */
package com.example.leoncommunity.e2e

import android.content.Context
import android.database.sqlite.SQLiteDatabase

internal class MarkDeletedTx(private val ctx: Context, private val peer: Long, private val uid: String) : (SQLiteDatabase) -> Unit {
    override fun invoke(w: SQLiteDatabase) { Chat.markDeleted(ctx, w, peer, uid) }
}
