package com.example.leoncommunity.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.example.leoncommunity.data.Api
import java.io.File
import kotlinx.coroutines.CoroutineScope

private suspend fun loadMedia(ctx: Context, name: String, scope: CoroutineScope, progress: MutableState<Float?>, file: MutableState<File?>, failed: MutableState<Boolean>) {
    try {
        val f = Api.mediaFile(ctx = ctx, name = name, onProgress = MediaProgressListener(scope, progress))
        file.value = f
    } catch (e: Exception) {
        // Any exception only sets failed; file keeps whatever value it had.
        failed.value = true
    }
    // Runs after success and after a caught failure, so progress clears either way.
    progress.value = null
}
