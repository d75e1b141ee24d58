/*
 * Builds one shared link from a regex match inside a message body, taking the row id, sender and
 * time from the cursor's current row.
 */
package com.example.leoncommunity.e2e

import android.database.Cursor
import com.example.leoncommunity.data.SharedLink
import kotlin.text.MatchResult

/** Turn one link match in a body into a shared link. */
internal class SharedLinkMatch(private val c: Cursor, private val body: String, private val me: Long) :
    (MatchResult) -> SharedLink {
    override fun invoke(mm: MatchResult): SharedLink {
        val raw = mm.value.trimEnd('.', ',', ';', ':', '!', '?', ')', ']', '}', '»', '”')
        return SharedLink(
            id = c.getLong(0),
            url = if (raw.lowercase().startsWith("www.")) "https://$raw" else raw,
            context = body.take(200),
            mine = c.getLong(2) == me,
            createdAt = Chat.iso(c.getLong(3)),
        )
    }
}
