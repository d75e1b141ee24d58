/*
 * Maps each cursor row to the String in its first column.
 */
package com.example.leoncommunity.e2e

import android.database.Cursor

internal object StaleCallId : (Cursor) -> String {
    override fun invoke(it: Cursor) = it.getString(0)
}
