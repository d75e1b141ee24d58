/*
 * Loads an app icon as a Compose ImageBitmap, with the loading done off the main thread and the
 * result written into produced state.
 */
package com.example.leoncommunity.ui

import android.content.Context
import androidx.compose.runtime.ProduceStateScope
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import com.example.leoncommunity.media.Apps
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// 取 96 像素的应用图标，无图标时为 null
internal fun iconBitmap(ctx: Context, a: Apps.App) = Apps.icon(ctx, a.pkg, 96)?.asImageBitmap()

// 在 IO 线程加载图标并写入状态
private suspend fun ProduceStateScope<ImageBitmap?>.loadIcon(ctx: Context, a: Apps.App) {
    // The value stays null when Apps.icon returns null, and it is set only after the IO work
    // finishes.
    value = withContext(Dispatchers.IO) { iconBitmap(ctx, a) }
}
