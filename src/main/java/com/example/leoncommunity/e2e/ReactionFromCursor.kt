/*
 * Maps one reaction row: column 0 emoji, 1 count, 2 mine flag.
 */
package com.example.leoncommunity.e2e

import android.database.Cursor
import com.example.leoncommunity.data.Reaction

private object ReactionFromCursor : (Cursor) -> Reaction {
    override fun invoke(c: Cursor): Reaction {
        val emoji = c.getString(0)
        val count = c.getInt(1)
        // Any positive value marks the reaction as ours.
        val mine = c.getInt(2) > 0
        return Reaction(emoji, count, mine)
    }
}
