package com.example.leoncommunity.ui

import android.content.Context
import android.net.Uri

/** Process at most `room` of the picked URIs, dropping those that can't be read. */
internal suspend fun pickImages(uris: List<Uri>, room: Int, ctx: Context): List<PickedImage> =
    uris.take(room).mapNotNull { processPickedImage(ctx, it) }
