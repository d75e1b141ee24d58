/*
 * Downloads a bubble's media file and exposes the file, download progress and failure as Compose
 * state. rememberMedia keeps these values keyed on the name and runs loadMedia either at once when
 * auto is set or from the MediaState callback. A null progress means no download is running.
 */
package com.example.leoncommunity.ui

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalContext
import com.example.leoncommunity.data.Api
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal suspend fun loadMedia(ctx: Context, name: String, scope: CoroutineScope, progress: MutableState<Float?>, file: MutableState<File?>, failed: MutableState<Boolean>) {
    try {
        // Progress values arrive through MediaProgressListener, which writes each one from a
        // coroutine in scope.
        file.value = Api.mediaFile(ctx = ctx, name = name, onProgress = MediaProgressListener(scope, progress))
    } catch (e: Exception) {
        // Any Exception only sets the flag, and file keeps its previous value.
        failed.value = true
    }
    // Runs after success or failure, so a later download call can start a new attempt.
    progress.value = null
}

/** The media [name] of a bubble: its file once here, the download's progress or failure. With
 *  [auto] it is fetched on sight; else [MediaState.download] fetches it. */
@Composable
internal fun rememberMedia(name: String?, auto: Boolean): MediaState {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // Keyed on name, so a different name starts with empty state.
    val progress = remember(name) { mutableStateOf<Float?>(null) }
    val file = remember(name) { mutableStateOf<File?>(null) }
    val failed = remember(name) { mutableStateOf(false) }
    // The effect restarts when name or auto changes.
    LaunchedEffect(name, auto) { if (auto && name != null) loadMedia(ctx, name, scope, progress, file, failed) }
    return MediaState(file.value, progress.value, failed.value) {
        // The null-progress check ignores repeated calls while a download runs, because progress
        // is set to 0f before launching.
        if (name != null && progress.value == null) {
            failed.value = false
            progress.value = 0f
            scope.launch { loadMedia(ctx, name, scope, progress, file, failed) }
        }
    }
}
