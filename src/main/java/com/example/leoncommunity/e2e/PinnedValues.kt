package com.example.leoncommunity.e2e

import android.content.ContentValues

/** Builds the single-column update that sets a conversation's `pinned` to [pinned]. */
class PinnedValues(private val pinned: Boolean) : (ContentValues) -> Unit {
    override fun invoke(cv: ContentValues) {
        // Stored as an integer: 1 when pinned, otherwise 0.
        cv.put("pinned", if (pinned) 1 else 0)
    }
}
