package com.example.leoncommunity.e2e

import android.database.Cursor

import org.json.JSONObject

/** Parses the first column of a stored preview row as JSON for [Chat.linkPreview]. */
private object LinkPreviewStoredRow : (Cursor) -> JSONObject {
    /**
     * Each call parses a new object, and invalid stored text throws JSONException.
     */
    override fun invoke(it: Cursor): JSONObject = JSONObject(it.getString(0))
}
