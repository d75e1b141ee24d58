/*
 * Opens the system notification settings for this package, either through the class or through the
 * Context extension.
 */
package com.example.leoncommunity.ui

import android.content.Context
import android.content.Intent
import android.provider.Settings

/** Opens the app's notification settings. */
internal class OpenNotificationSettings(private val ctx: Context) : () -> Unit {
    override fun invoke() {
        // The package goes in EXTRA_APP_PACKAGE, not a package: URI, and nothing here catches a
        // failed start, so the exception reaches the caller.
        ctx.startActivity(Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
            .putExtra(Settings.EXTRA_APP_PACKAGE, ctx.packageName).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }
}

internal fun Context.openNotificationSettings() = OpenNotificationSettings(this)()
