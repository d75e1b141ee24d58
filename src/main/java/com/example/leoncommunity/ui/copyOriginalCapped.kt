package com.example.leoncommunity.ui

import android.content.Context
import android.net.Uri
import com.example.leoncommunity.data.Api
import com.example.leoncommunity.media.Attachments
import com.example.leoncommunity.media.Picked

/**
 * Api.MAX_UPLOAD_BYTES (100 × 1024 × 1024) is the cap passed to copyOriginal.
 */
internal fun copyOriginalCapped(ctx: Context, uri: Uri): Picked =
    Attachments.copyOriginal(ctx, uri, Api.MAX_UPLOAD_BYTES)
