package com.example.leoncommunity.e2e

import android.database.Cursor

/** Reads the first column as a Long for [Chat.hasSignatures]. */
private object HasSignaturesCachedMapper : (Cursor) -> Long {
    /**
     * Only column 0 is read, so the query must return the value first.
     */
    override fun invoke(it: Cursor): Long = it.getLong(0)
}
