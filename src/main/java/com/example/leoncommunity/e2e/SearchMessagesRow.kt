package com.example.leoncommunity.e2e

import android.database.Cursor

// Search result row as a column map.
internal object SearchMessagesRow : ((Cursor) -> Map<String, Any?>) {
    /**
     * Builds the same column-map shape as SendHistoryRow, through Chat.snapshot.
     */
    override fun invoke(`it`: Cursor): Map<String, Any?> = with(Chat) { it.snapshot() }
}
