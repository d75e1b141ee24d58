package com.example.leoncommunity.ui

import android.content.Context
import android.net.Uri
import com.example.leoncommunity.media.Attachments
import com.example.leoncommunity.media.Picked

/**
 * 104_857_600 is 100 × 1024 × 1024, the cap passed to copyOriginal.
 */
internal fun copyOriginalCapped(ctx: Context, uri: Uri): Picked =
    Attachments.copyOriginal(ctx, uri, 104_857_600L)
