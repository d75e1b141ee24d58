/*
 * Turns a cursor row into columns 0 and 1 plus file_size, with the size set to 0 when lng returns
 * null.
 */
package com.example.leoncommunity.e2e

import android.database.Cursor

internal object AutoDownloadRow : (Cursor) -> Triple<String, String, Long> {
    override fun invoke(it: Cursor) = Triple(it.getString(0), it.getString(1), lng(it, "file_size") ?: 0L)
}
