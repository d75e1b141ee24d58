package com.example.leoncommunity.e2e

import android.database.Cursor

// History row as a column map.
internal object SendHistoryRow : ((Cursor) -> Map<String, Any?>) {
    /**
     * Builds the same column-map shape as SearchMessagesRow, through Chat.snapshot.
     */
    override fun invoke(`it`: Cursor): Map<String, Any?> = with(Chat) { it.snapshot() }
}
