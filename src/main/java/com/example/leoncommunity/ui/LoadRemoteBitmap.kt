package com.example.leoncommunity.ui

import android.content.Context
import android.graphics.BitmapFactory
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import com.example.leoncommunity.data.Api

/**
 * Load an image from the server into an [ImageBitmap];
 * null if it can't be fetched or decoded.
 */
internal suspend fun loadRemoteBitmap(ctx: Context, url: String): ImageBitmap? =
    Api.imageBytes(ctx, url)?.let { BitmapFactory.decodeByteArray(it, 0, it.size) }?.asImageBitmap()
