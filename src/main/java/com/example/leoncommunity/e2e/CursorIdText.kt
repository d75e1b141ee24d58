package com.example.leoncommunity.e2e

import android.database.Cursor

// Resume-upload row: (id, text of the second column).
internal object CursorIdText : ((Cursor) -> Pair<Long, String>) {
    /**
     * Column 0 is read as a long id and column 1 as a string.
     */
    override fun invoke(`it`: Cursor): Pair<Long, String> = it.getLong(0) to it.getString(1)
}
