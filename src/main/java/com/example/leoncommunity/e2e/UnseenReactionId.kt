package com.example.leoncommunity.e2e

import android.database.Cursor

/** Id of an unseen reaction, from the first column. */
private object UnseenReactionId : (Cursor) -> Long {
    override fun invoke(c: Cursor): Long {
        // Column order comes from the query; column 0 must be the reaction id.
        return c.getLong(0)
    }
}
