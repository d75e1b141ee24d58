package com.example.leoncommunity.e2e

import android.database.Cursor

/** Reads the first column as a uid for [Chat.markRead]. */
private object MarkReadUidRow : (Cursor) -> String? {
    /**
     * Only column 0 is read, and the return type allows a null uid.
     */
    override fun invoke(it: Cursor): String? = it.getString(0)
}
