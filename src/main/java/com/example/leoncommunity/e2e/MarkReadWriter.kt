package com.example.leoncommunity.e2e

import android.database.sqlite.SQLiteDatabase

/** Flips the local `msgs.read` flag on for one batch of peer-message uids. */
private class MarkReadWriter(private val peer: Long, private val uids: List<String>) :
    (SQLiteDatabase) -> Unit {
    override fun invoke(w: SQLiteDatabase) {
        // The timestamp is taken once, so every row in this batch gets the same changed value.
        Chat.inList(
            w,
            "UPDATE msgs SET read = 1, changed = ${Chat.now()} WHERE peer = $peer AND uid IN",
            uids,
        )
    }
}
