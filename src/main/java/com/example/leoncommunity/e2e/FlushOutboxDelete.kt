package com.example.leoncommunity.e2e

import android.database.sqlite.SQLiteDatabase

/** Removes one delivered outbox row and marks the message with [uid], if any, as sent. */
internal class FlushOutboxDelete(private val id: Long, private val uid: String?) :
    (SQLiteDatabase) -> Unit {
    override fun invoke(w: SQLiteDatabase) {
        w.delete("outbox", "id = ?", arrayOf(id.toString()))
        // A null uid only removes the outbox row and leaves msgs untouched.
        uid?.let { w.execSQL("UPDATE msgs SET sent = 1, changed = ? WHERE uid = ?", arrayOf<Any>(Chat.now(), it)) }
    }
}
