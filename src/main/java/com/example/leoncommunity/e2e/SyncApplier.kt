package com.example.leoncommunity.e2e

import android.content.Context
import android.database.sqlite.SQLiteDatabase

/** Apply one inbound record through the shared sync path. */
private class SyncApplier(
    private val ctx: Context,
    private val receipts: HashMap<Long, MutableList<String>>,
) : (SQLiteDatabase, E2e.Incoming) -> Unit {
    override fun invoke(w: SQLiteDatabase, inc: E2e.Incoming) {
        // Every record shares this instance's receipts map and runs on the caller's database
        // handle.
        Chat.apply(ctx, w, inc, receipts)
    }
}
