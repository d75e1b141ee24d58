package com.example.leoncommunity.e2e

import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase

/** Ensure a chats row exists for [peer], then apply [block]'s column values to it. */
internal class PrefWriter(private val peer: Long, private val block: (ContentValues) -> Unit) :
    (SQLiteDatabase) -> Int {
    override fun invoke(w: SQLiteDatabase): Int {
        // Ensure the row exists, then set only this field.
        w.insertWithOnConflict("chats", null, ContentValues().apply { put("peer", peer) },
            SQLiteDatabase.CONFLICT_IGNORE)
        // Because the insert is ignored on conflict, an existing row keeps every column that block
        // leaves unset.
        val v = ContentValues(); block(v)
        // Block must set at least one column, because SQLiteDatabase.update rejects empty values.
        return w.update("chats", v, "peer = ?", arrayOf(peer.toString()))
    }
}
