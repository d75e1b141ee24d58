/*
 * Fills a new row's ContentValues by putting the stored code under the room column.
 */
package com.example.leoncommunity.e2e

import android.content.ContentValues

internal class CallPlacedRow(private val code: String) : (ContentValues) -> Unit {
    override fun invoke(newRow: ContentValues) { newRow.put("room", code) }
}
