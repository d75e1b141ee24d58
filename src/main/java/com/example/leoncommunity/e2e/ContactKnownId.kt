/*
 * Maps each cursor row to the Long held in its first column.
 */
package com.example.leoncommunity.e2e

import android.database.Cursor

internal object ContactKnownId : (Cursor) -> Long {
    override fun invoke(it: Cursor) = it.getLong(0)
}
