package com.example.leoncommunity.e2e

import android.content.Context

import org.json.JSONObject

/** Sends [payload] to [peer], remembering what was sent under [uid]. */
internal suspend fun deliverNowPayload(ctx: Context, peer: Long, payload: JSONObject, uid: String): List<E2e.Target> =
    E2e.send(ctx, peer, payload, onBatch = RememberPayloadSent(ctx, uid))
