/*
 * Does the same mapping as ContactLastSnapshot, returning Chat's snapshot map for the row.
 */
package com.example.leoncommunity.e2e

import android.database.Cursor

internal object ContactLastSnapshotAlt : (Cursor) -> Map<String, Any?> {
    override fun invoke(it: Cursor) = with(Chat) { it.snapshot() }
}
