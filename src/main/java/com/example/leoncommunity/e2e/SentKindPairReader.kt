package com.example.leoncommunity.e2e

import android.database.Cursor

/** The first two columns of a sent row, as a pair. */
private object SentKindPairReader : (Cursor) -> Pair<String?, String?> {
    /**
     * Column order matters: the query must select both values in pair order.
     */
    override fun invoke(c: Cursor): Pair<String?, String?> = c.getString(0) to c.getString(1)
}
