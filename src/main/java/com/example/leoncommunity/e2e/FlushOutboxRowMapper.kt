package com.example.leoncommunity.e2e

import android.database.Cursor

/** Maps one outbox cursor row into a list of its six column values. */
private object FlushOutboxRowMapper : (Cursor) -> List<Any?> {
    override fun invoke(it: Cursor): List<Any?> =
        listOf(it.getLong(0), it.getLong(1), it.getString(2), it.str("uid"), it.getInt(4), it.getLong(5))
}
