/*
 * Maps a cursor row to the map that Chat's snapshot extension returns for it.
 */
package com.example.leoncommunity.e2e

import android.database.Cursor

internal object ContactLastSnapshot : (Cursor) -> Map<String, Any?> {
    override fun invoke(it: Cursor) = with(Chat) { it.snapshot() }
}
