/*
 * On tap, opens the coordinates in a map app via a geo: URI. If that launch throws, it falls back
 * to an OpenStreetMap web link, and it gives up silently if both fail.
 */
package com.example.leoncommunity.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.geometry.Offset

internal class LocationContentOpen(
    private val lat: Double,
    private val lng: Double,
    private val ctx: Context
) : (Offset) -> Unit {
    override fun invoke(position: Offset) {
        val geo = Uri.parse("geo:$lat,$lng?q=$lat,$lng(Shared location)")
        try {
            // NEW_TASK is required when ctx is not an Activity.
            ctx.startActivity(
                Intent(Intent.ACTION_VIEW, geo).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            )
        } catch (_: Exception) {
            try {
                ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(
                    "https://www.openstreetmap.org/?mlat=$lat&mlon=$lng#map=16/$lat/$lng"
                )).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            } catch (_: Exception) {}
        }
    }
}
