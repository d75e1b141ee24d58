package com.example.leoncommunity.e2e

import android.database.Cursor
import org.json.JSONArray

// Row to a [long, string] array.
internal object ReactionRow : ((Cursor) -> JSONArray) {
    /**
     * Column 0 is read as a long and column 1 as a string.
     */
    override fun invoke(c: Cursor): JSONArray = JSONArray().put(c.getLong(0)).put(c.getString(1))
}
