/*
 * Maps each cursor row to the Long in its first column.
 */
package com.example.leoncommunity.e2e

import android.database.Cursor

internal object ContactPeerId : (Cursor) -> Long {
    override fun invoke(it: Cursor) = it.getLong(0)
}
