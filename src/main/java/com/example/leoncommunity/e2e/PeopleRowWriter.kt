package com.example.leoncommunity.e2e

import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase
import org.json.JSONArray

/** Stores each fetched profile in `people`, replacing an existing row with the same id. */
class PeopleRowWriter(private val rows: JSONArray) : (SQLiteDatabase) -> Unit {
    override fun invoke(w: SQLiteDatabase) {
        // An empty array writes nothing; a profile without a numeric id makes getLong throw.
        for (i in 0 until rows.length()) {
            val p = rows.getJSONObject(i)
            w.insertWithOnConflict("people", null, ContentValues().apply {
                // The whole profile is stored as JSON text, stamped with the fetch time.
                put("id", p.getLong("id")); put("json", p.toString()); put("at", Chat.now())
            }, SQLiteDatabase.CONFLICT_REPLACE)
        }
    }
}
