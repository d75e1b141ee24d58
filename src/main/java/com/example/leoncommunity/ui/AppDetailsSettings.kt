package com.example.leoncommunity.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.PowerManager
import android.provider.Settings

/** Opens the app details settings page. */
internal class AppDetailsSettings(private val ctx: Context) : () -> Unit {
    override fun invoke() {
        // The package: URI selects this app's page; if startActivity throws, nothing opens and no
        // error surfaces.
        try { ctx.startActivity(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
            Uri.parse("package:${ctx.packageName}")).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) } catch (e: Exception) {}
    }
}

/** Where the app's battery use is set (Unrestricted): its details page. */
internal fun Context.openBatteryOptimizationSettings() = AppDetailsSettings(this)()

/**
 * Asks the system, in its own dialog, to let the app run unrestricted. False when there is nothing
 * to ask (already unrestricted) or no screen takes the request.
 */
internal fun Context.requestIgnoreBattery(): Boolean {
    if (getSystemService(PowerManager::class.java)?.isIgnoringBatteryOptimizations(packageName) == true) return false
    return try {
        startActivity(Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, Uri.parse("package:$packageName"))
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        true
    } catch (_: Exception) { false }
}
