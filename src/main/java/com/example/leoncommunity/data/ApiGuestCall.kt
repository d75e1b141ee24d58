package com.example.leoncommunity.data

import android.content.Context

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONArray
import org.json.JSONObject

/** Creates a guest-call link: code, url, host key and the ICE servers to use. */
suspend fun guestCall(video: Boolean, ctx: Context): Api.GuestLink = withContext(Dispatchers.IO) {
    val j = Api.post("${Api.BASE}/community/guest-call",
        JSONObject().put("video", video).toString(), Api.token(ctx))
    // getString throws JSONException if code, url or host_key is missing; a missing ice array
    // becomes an empty list.
    Api.GuestLink(j.getString("code"), j.getString("url"), j.getString("host_key"),
        Api.parseIce(j.optJSONArray("ice") ?: JSONArray()))
}
