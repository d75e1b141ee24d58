package com.example.leoncommunity.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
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
