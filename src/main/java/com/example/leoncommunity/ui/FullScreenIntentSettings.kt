/*
 * Starts the system page for this package's full-screen intent permission, either through the
 * class or through the Context extension.
 */
package com.example.leoncommunity.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings

/** Opens the app's full-screen intent permission page. */
internal class FullScreenIntentSettings(private val ctx: Context) : () -> Unit {
    override fun invoke() {
        // NEW_TASK lets a non-activity context start the page; if the start throws, for example
        // because no screen takes the action, the exception is dropped.
        try { ctx.startActivity(Intent(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT,
            Uri.parse("package:${ctx.packageName}")).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) } catch (e: Exception) {}
    }
}

internal fun Context.openFullScreenIntentSettings() = FullScreenIntentSettings(this)()
