package com.example.leoncommunity.e2e

import android.content.ContentValues

/** Builds the single-column update that sets a conversation's `muted` to [muted]. */
class MutedValues(private val muted: Boolean) : (ContentValues) -> Unit {
    override fun invoke(cv: ContentValues) {
        // Stored as an integer: 1 when muted, otherwise 0.
        cv.put("muted", if (muted) 1 else 0)
    }
}
