/*
 * Fetches, parses and stores the current user's profile locally, all on Dispatchers.IO.
 */
package com.example.leoncommunity.data

import android.content.Context

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Profile:  GET /profile, then remembered locally. */
suspend fun profile(ctx: Context): Profile = withContext(Dispatchers.IO) {
    // Throws a JSONException if the response has no user object.
    val u = Api.get("${Api.BASE}/profile", Api.token(ctx)).getJSONObject("user")
    Api.parseProfile(u).also { Api.remember(ctx, it) }
}
