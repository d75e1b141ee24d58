package com.example.leoncommunity.e2e

import android.database.Cursor
import com.example.leoncommunity.data.PinnedRef

/** A pinned row → its ref: id + short preview. */
internal object PinnedRefReader : (Cursor) -> PinnedRef {
    override fun invoke(c: Cursor): PinnedRef {
        // The row must carry a non-null id column; otherwise !! throws.
        val id = lng(c, "id")!!
        return PinnedRef(id, Chat.previewOf(c))
    }
}
