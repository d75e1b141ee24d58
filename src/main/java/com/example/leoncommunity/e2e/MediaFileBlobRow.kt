package com.example.leoncommunity.e2e

import android.database.Cursor

import org.json.JSONObject

/** Parses the first column as a blob JSON object for [Chat.mediaFile]. */
private object MediaFileBlobRow : (Cursor) -> JSONObject {
    /**
     * Invalid JSON in column 0 throws JSONException instead of returning null.
     */
    override fun invoke(it: Cursor): JSONObject = JSONObject(it.getString(0))
}
