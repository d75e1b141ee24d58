/*
 * Maps a row to Chat's preview text, built from column 0, body and file_name, paired with column 3
 * formatted by Chat.iso.
 */
package com.example.leoncommunity.e2e

import android.database.Cursor

internal object ContactUnreadPreview : (Cursor) -> Pair<String, String> {
    override fun invoke(it: Cursor) = Chat.previewText(it.getString(0), str(it, "body"), str(it, "file_name")) to Chat.iso(it.getLong(3))
}
