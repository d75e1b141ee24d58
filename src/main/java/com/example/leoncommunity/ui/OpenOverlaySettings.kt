/*
 * Click handler that hides the overlay prompt first, then opens the system screen where the user
 * can let this app draw over others.
 */
package com.example.leoncommunity.ui

import android.content.Intent

import androidx.compose.runtime.MutableState

private class OpenOverlaySettings(private val ctx: android.content.Context, private val askOverlay: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        askOverlay.value = false
        // NEW_TASK lets a non-Activity context start it; a failed launch is swallowed.
        try { ctx.startActivity(Intent(android.provider.Settings.ACTION_MANAGE_OVERLAY_PERMISSION, android.net.Uri.parse("package:" + ctx.packageName)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) } catch (_: Exception) {}
    }
}
