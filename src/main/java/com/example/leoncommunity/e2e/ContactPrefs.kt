/*
 * Maps a row to column 0's Long, paired with columns 1 and 2 as flags and column 3's Long.
 */
package com.example.leoncommunity.e2e

import android.database.Cursor

internal object ContactPrefs : (Cursor) -> Pair<Long, Triple<Boolean, Boolean, Long>> {
    /**
     * Only a stored value of exactly 1 counts as true; 0, 2 or any other value reads as false.
     */
    override fun invoke(it: Cursor) = it.getLong(0) to Triple(it.getInt(1) == 1, it.getInt(2) == 1, it.getLong(3))
}
