package com.example.leoncommunity.e2e

import android.content.Context
import com.example.leoncommunity.data.Api
import okhttp3.Request
import org.json.JSONArray

/** Fetches the profiles of [want] (or the first of [ids] when [want] is empty) and stores them; errors are ignored. */
suspend fun refreshPeople(want: List<Long>, active: Boolean, ctx: Context, ids: Collection<Long>) {
    try {
        // With want empty only the first id is asked for: ids {7, 9} gives "7"; want [3, 4] gives
        // "3,4".
        val ask = want.ifEmpty { ids.take(1) }.joinToString(",")
        val rows = Api.exec(
            Request.Builder()
                .url("${Api.BASE}/community/people?ids=$ask${if (active) "&active=1" else ""}")
                .header("Authorization", "Bearer ${Api.token(ctx)}").get().build()
        ).optJSONArray("people") ?: JSONArray()
        // A reply without "people" writes nothing; any failure leaves stored profiles unchanged.
        Chat.db(ctx).tx { PeopleRowWriter(rows)(it) }
    } catch (_: Exception) {}
}
