package com.example.leoncommunity.live

import android.content.Context
import com.example.leoncommunity.data.Api
import com.google.firebase.messaging.FirebaseMessaging
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * Push orchestration: the user's **always-on live service** preference and
 * the FCM token registration. When FCM can't be reached, [init] enables the
 * live service.
 */
object Push {
    /**
     * SupervisorJob keeps one failed registration from cancelling the scope for later ones.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    private fun prefs(ctx: Context) =
        ctx.getSharedPreferences("leon_community_ui", Context.MODE_PRIVATE)

    fun alwaysOn(ctx: Context): Boolean = prefs(ctx).getBoolean("always_on", false)

    fun setAlwaysOn(ctx: Context, on: Boolean) {
        prefs(ctx).edit().putBoolean("always_on", on).apply()
        if (on) LiveService.start(ctx) else LiveService.stop(ctx)
    }

    /**
     * Fetch the FCM token and register it. If FCM throws, the live service
     * is forced on.
     */
    fun init(ctx: Context) {
        try {
            // getInstance throws when Firebase isn't set up, and that path falls back to the live
            // service.
            FirebaseMessaging.getInstance().token
                .addOnSuccessListener { token -> register(ctx, token) }
                .addOnFailureListener { if (!alwaysOn(ctx)) setAlwaysOn(ctx, true) }
        } catch (e: Exception) {
            if (!alwaysOn(ctx)) setAlwaysOn(ctx, true)
        }
    }

    /** Register a token with the backend. */
    fun register(ctx: Context, token: String) {
        // When logged out, the token is neither sent nor saved.
        if (!Api.isLoggedIn(ctx)) return
        scope.launch {
            try {
                Api.registerPush(ctx, token)
                // The token is saved only after the backend accepted it, so unregister targets a
                // registered token.
                prefs(ctx).edit().putString("fcm_token", token).apply()
            } catch (e: Exception) {
            }
        }
    }

    /** Remove this device's token. */
    fun unregister(ctx: Context) {
        val token = prefs(ctx).getString("fcm_token", null) ?: return
        try {
            Api.unregisterPush(ctx, token)
        } catch (e: Exception) {
        }
        // The token is removed even if the backend call failed.
        prefs(ctx).edit().remove("fcm_token").apply()
    }
}
