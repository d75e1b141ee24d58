package com.example.leoncommunity.e2e

import android.database.Cursor

import org.json.JSONObject

/** Parses the first column as a JSON object for [Chat.knownPerson]. */
private object KnownPersonRow : (Cursor) -> JSONObject {
    /**
     * Column 0 text that is not a JSON object throws JSONException to the caller.
     */
    override fun invoke(it: Cursor): JSONObject = JSONObject(it.getString(0))
}
