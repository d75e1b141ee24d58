/*
 * Collects one shared link for each regex match in a row's body.
 */
package com.example.leoncommunity.e2e

import android.database.Cursor
import com.example.leoncommunity.data.SharedLink
import kotlin.text.Regex

/** Lift the links out of one body row. */
internal class SharedLinkRows(private val re: Regex, private val me: Long) :
    (Cursor) -> List<SharedLink> {
    override fun invoke(c: Cursor): List<SharedLink> {
        val body = c.getString(1)
        // toList runs the lazy matches while the cursor is still on this row.
        return re.findAll(body).map(SharedLinkMatch(c, body, me)).toList()
    }
}
