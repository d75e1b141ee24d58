package com.example.leoncommunity.e2e

import android.content.Context

/** Sets `fx_done` on message [id], ignoring any failure. */
private fun markFxDone(ctx: Context, id: Long) {
    try {
        // Failures are swallowed, so a failed write only leaves fx_done unset.
        Chat.db(ctx).writableDatabase.execSQL("UPDATE msgs SET fx_done = 1 WHERE id = ?", arrayOf(id))
    } catch (_: Exception) {
    }
}
