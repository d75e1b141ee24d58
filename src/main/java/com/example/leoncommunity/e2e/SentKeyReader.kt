package com.example.leoncommunity.e2e

import android.database.Cursor

/** The first column of a sent row. */
private object SentKeyReader : (Cursor) -> String? {
    /**
     * Only column 0 is read, so the query must select the key first.
     */
    override fun invoke(c: Cursor): String = c.getString(0)
}
