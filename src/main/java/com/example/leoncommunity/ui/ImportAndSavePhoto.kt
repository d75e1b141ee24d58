package com.example.leoncommunity.ui

import android.content.Context
import android.net.Uri
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Imports the picked photo on the IO dispatcher and, if that yields an id,
 * sets it as the wallpaper for [peer].
 */
suspend fun importAndSavePhoto(ctx: Context, peer: Long?, uri: Uri) {
    val id = withContext(Dispatchers.IO) { Wallpapers.importPhoto(ctx, uri) }
    // When the import yields no id, set is skipped and the wallpaper stays unchanged.
    if (id != null) Wallpapers.set(ctx, peer, id)
}
