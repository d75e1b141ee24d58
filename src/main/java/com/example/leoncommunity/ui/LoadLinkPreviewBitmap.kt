package com.example.leoncommunity.ui

import android.content.Context
import android.graphics.BitmapFactory
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import com.example.leoncommunity.data.Api

/** Loads and decodes a link-preview thumbnail. */
internal fun loadLinkPreviewBitmap(ctx: Context, key: String): ImageBitmap? =
    Api.linkPreviewImage(ctx, key)
        ?.let { BitmapFactory.decodeByteArray(it, 0, it.size) }
        ?.asImageBitmap()
