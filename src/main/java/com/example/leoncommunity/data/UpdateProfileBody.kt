/*
 * Posts a new name and bio to the profile endpoint, parses the returned user, and stores it with
 * Api.remember before returning it.
 */
package com.example.leoncommunity.data

import android.content.Context

import org.json.JSONObject

internal suspend fun updateProfileBody(name: String, bio: String, ctx: Context): Profile {
    val req = JSONObject().put("name", name).put("bio", bio).toString()
    val user = Api.post("${Api.BASE}/profile", req, Api.token(ctx)).getJSONObject("user")
    return Api.parseProfile(user).also { Api.remember(ctx, it) }
}
