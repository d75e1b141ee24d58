package com.example.leoncommunity.e2e

import android.database.Cursor
import org.json.JSONObject

/** Splits a `people` row into its id and the JSON object stored in `json`. */
val PeopleRowParser: (Cursor) -> Pair<Long, JSONObject> = { c -> c.getLong(0) to JSONObject(c.getString(1)) }
