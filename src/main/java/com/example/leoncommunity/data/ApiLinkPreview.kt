package com.example.leoncommunity.data

import android.content.Context

import com.example.leoncommunity.e2e.Chat

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Link previews are built on the device by Chat.
suspend fun linkPreview(ctx: Context, url: String): LinkPreview? =
    withContext(Dispatchers.IO) { Chat.linkPreview(ctx, url) }
