/*
 * Packs a link-preview store as a function of a database handle, with context and preview fixed
 * when the object is built.
 */
package com.example.leoncommunity.e2e

import android.content.Context
import android.database.sqlite.SQLiteDatabase

import org.json.JSONObject

/** Stores the link preview [lp] through [Chat.storePreview]. */
internal class FlushOutboxPreviewWriter(
    private val ctx: Context,
    private val lp: JSONObject,
) : (SQLiteDatabase) -> Unit {
    override fun invoke(w: SQLiteDatabase) {
        Chat.storePreview(ctx, w, lp)
    }
}
