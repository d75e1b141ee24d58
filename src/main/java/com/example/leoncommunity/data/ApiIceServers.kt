package com.example.leoncommunity.data

import android.content.Context

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONArray

/** ICE servers (STUN/TURN) for calls; an empty list when the server sends none. */
suspend fun iceServers(ctx: Context): List<IceServer> = withContext(Dispatchers.IO) {
    val j = Api.get("${Api.BASE}/community/ice", Api.token(ctx))
    // A missing or non-array "ice" field falls back to an empty array instead of throwing.
    Api.parseIce(j.optJSONArray("ice") ?: JSONArray())
}
