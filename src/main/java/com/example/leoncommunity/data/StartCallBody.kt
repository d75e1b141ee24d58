/*
 * Places a call to userId through the backend, records it with Chat.callPlaced, and returns the
 * call code with its ICE servers.
 */
package com.example.leoncommunity.data

import android.content.Context

import com.example.leoncommunity.e2e.Chat

import org.json.JSONArray
import org.json.JSONObject

internal suspend fun startCallBody(video: Boolean, userId: Long, ctx: Context): CallInfo {
    val req = JSONObject().put("video", video).toString()
    val obj = Api.post("${Api.BASE}/community/call/$userId", req, Api.token(ctx))
    val code = obj.getString("code")
    Chat.callPlaced(ctx, userId, code, video)
    // A reply with no ice array gives an empty server list.
    return CallInfo(code, Api.parseIce(obj.optJSONArray("ice") ?: JSONArray()))
}
