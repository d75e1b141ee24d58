/*
 * Builds a ReplyRef from a message row read by column name; a deleted row shows fixed deleted text
 * and kind, and no media.
 */
package com.example.leoncommunity.e2e

import android.database.Cursor
import com.example.leoncommunity.data.ReplyRef
import com.example.leoncommunity.data.replyLabel

/** Reference to a quoted message, read from its row; [me] marks our own messages. */
internal class ReplyRefFromCursor(
    private val me: Long,
    private val quote: String?,
) : (Cursor) -> ReplyRef {
    override fun invoke(c: Cursor): ReplyRef {
        val deleted = bool(c, "deleted")
        // A null kind column throws here.
        val kind = str(c, "kind")!!
        // An explicit quote overrides the built label, and the quote flag is true only when a
        // quote exists and the row is not deleted.
        return ReplyRef(
            lng(c, "id")!!,
            lng(c, "sender") == me,
            if (deleted) "Deleted message"
            else quote ?: replyLabel(kind, str(c, "body"), str(c, "file_name"), lng(c, "duration_ms")),
            quote != null && !deleted,
            if (deleted) "deleted" else kind,
            if (deleted) null else str(c, "media"),
        )
    }
}
