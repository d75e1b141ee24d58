/*
 * Builds a wallpaper picker grid as a function value over LazyGridScope, so it can be passed
 * wherever grid content is expected. Items come in a fixed order: an optional header for the peer,
 * one tile per entry in Wallpapers.STYLES, then a photo-pick button last.
 */
package com.example.leoncommunity.ui

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.compose.foundation.lazy.grid.LazyGridScope

class WallpaperGridContent(
    private val peer: Long?,
    private val current: String,
    private val ctx: Context,
    private val pickPhoto: ManagedActivityResultLauncher<PickVisualMediaRequest, Uri?>,
) : (LazyGridScope) -> Unit {

    override fun invoke(grid: LazyGridScope) {
        // The header is added only when a peer is given; with a null peer the grid begins directly
        // with the style tiles.
        if (peer != null) {
            grid.item {
                peerHeader(current = current, ctx = ctx, peer = peer)
            }
        }
        val stylesList = Wallpapers.STYLES
        grid.items(
            count = stylesList.size,
            key = { i -> styleKey(stylesList[i]) },
        ) { i ->
            val style = stylesList[i]
            // A tile is marked selected when current equals its style id.
            Tile(
                name     = style.name,
                tagline  = style.tagline,
                selected = current == style.id,
                onSelect = selectStyle(ctx, peer, style),
                content  = styleContent(style),
            )
        }
        grid.item {
            pickPhotoButton(current, pickPhoto)
        }
    }
}
