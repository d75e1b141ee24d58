package com.example.leoncommunity.e2e

import android.database.Cursor
import org.json.JSONArray

/** A device's stored session records, opened from their sealed form. */
private object SessionsFromCursor : (Cursor) -> JSONArray {
    /**
     * Column 0 holds the sealed JSON array of session records.
     */
    override fun invoke(c: Cursor): JSONArray = JSONArray(Vault.openTagged(c.getString(0)))
}
