/*
 * Builds update values that set cleared to the given max and reset pinned to 0.
 */
package com.example.leoncommunity.e2e

import android.content.ContentValues

internal class ClearChatValues(private val max: Long) : (ContentValues) -> Unit {
    override fun invoke(setPref: ContentValues) {
        setPref.put("cleared", max)
        setPref.put("pinned", 0)
    }
}
