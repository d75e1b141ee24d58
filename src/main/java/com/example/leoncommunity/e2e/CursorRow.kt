/*
 * Copies the cursor's current row into a map keyed by column name, kept in column order.
 */
package com.example.leoncommunity.e2e

import android.database.Cursor

// Maps each column of the current row to its value.
internal object CursorRow : ((Cursor) -> Map<String, Any?>) {
    override fun invoke(c: Cursor): Map<String, Any?> {
        val out = LinkedHashMap<String, Any?>()
        for (i in 0 until c.columnCount) {
            // Any non-null, non-integer type is read as a string; a repeated column name keeps the
            // later column's value.
            out[c.getColumnName(i)] = when (c.getType(i)) {
                Cursor.FIELD_TYPE_NULL -> null
                Cursor.FIELD_TYPE_INTEGER -> c.getLong(i)
                else -> c.getString(i)
            }
        }
        return out
    }
}
