/*
 * Applies one reaction change on the given database: a null result deletes the row matching uid
 * and me, otherwise a replacing insert overwrites any earlier emoji, and the message with id then
 * gets a fresh changed stamp.
 */
package com.example.leoncommunity.e2e

import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase

/**
 * Sets or clears this account's reaction on a message, then marks it changed.
 */
class ReactionWriter(
    private val result: String?, private val uid: String, private val me: Long, private val id: Long
) : (SQLiteDatabase) -> Unit {
    override fun invoke(w: SQLiteDatabase) {
        if (result == null) {
            w.delete("reactions", "uid = ? AND user = ?", arrayOf(uid, me.toString()))
        } else w.insertWithOnConflict("reactions", null, ContentValues().apply {
            put("uid", uid); put("user", me); put("emoji", result); put("at", Chat.now())
        }, SQLiteDatabase.CONFLICT_REPLACE)
        // Runs in both branches, so clearing a reaction also updates changed.
        w.execSQL("UPDATE msgs SET changed = ? WHERE id = ?", arrayOf(Chat.now(), id))
    }
}
