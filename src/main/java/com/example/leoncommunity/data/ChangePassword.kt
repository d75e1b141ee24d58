/*
 * Posts a password change as JSON to the profile password endpoint, with the token from Api.token,
 * on the IO dispatcher.
 */
package com.example.leoncommunity.data

import android.content.Context

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONObject

/** Passwort der eingerichteten Identität ändern. */
suspend fun changePassword(current: String, new: String, ctx: Context) {
    withContext(Dispatchers.IO) {
        // The new password fills both password and password_confirmation.
        val body = JSONObject()
            .put("current_password", current)
            .put("password", new)
            .put("password_confirmation", new)
        Api.post("${Api.BASE}/profile/password", body.toString(), Api.token(ctx))
    }
}
