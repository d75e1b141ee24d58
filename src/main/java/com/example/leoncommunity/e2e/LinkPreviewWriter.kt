/*
 * Binds a context and preview up front, so a caller holding a SQLiteDatabase can later run the
 * store on it.
 */
package com.example.leoncommunity.e2e

import android.content.Context
import android.database.sqlite.SQLiteDatabase

import org.json.JSONObject

/** Stores the link preview [lp] through [Chat.storePreview]. */
private class LinkPreviewWriter(
    private val ctx: Context,
    private val lp: JSONObject,
) : (SQLiteDatabase) -> Unit {
    override fun invoke(w: SQLiteDatabase) {
        Chat.storePreview(ctx, w, lp)
    }
}
