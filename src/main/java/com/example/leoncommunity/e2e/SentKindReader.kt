package com.example.leoncommunity.e2e

import android.database.Cursor

/** The kind, read from the first column. */
private object SentKindReader : (Cursor) -> String? {
    /**
     * Only column 0 is read, so the query must put the kind first.
     */
    override fun invoke(c: Cursor): String = c.getString(0)
}
