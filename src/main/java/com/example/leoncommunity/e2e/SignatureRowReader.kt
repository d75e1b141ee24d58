package com.example.leoncommunity.e2e

import android.database.Cursor

/** The first three columns of a signature row: two numbers and a string. */
private object SignatureRowReader : (Cursor) -> Triple<Long, Long, String?> {
    /**
     * The column order is fixed: two longs, then a string that may be null.
     */
    override fun invoke(c: Cursor): Triple<Long, Long, String?> =
        Triple(c.getLong(0), c.getLong(1), c.getString(2))
}
