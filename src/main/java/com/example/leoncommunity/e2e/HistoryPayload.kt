package com.example.leoncommunity.e2e

import android.database.Cursor
import org.json.JSONObject

// History sync rows: stored JSON in the first column.
internal object HistoryPayload : ((Cursor) -> JSONObject) {
    /**
     * Column 0 must hold a JSON object; other text throws JSONException.
     */
    override fun invoke(c: Cursor): JSONObject = JSONObject(c.getString(0))
}
