package com.example.leoncommunity.e2e

import android.content.ContentValues

/** Sets the new row's `fwd` column to [origin]. */
private class ForwardOriginStamp(private val origin: String) : (ContentValues) -> Unit {
    /**
     * ContentValues.put replaces any fwd value already set on this row.
     */
    override fun invoke(newRow: ContentValues) = newRow.put("fwd", origin)
}
