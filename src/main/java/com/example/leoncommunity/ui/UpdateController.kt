/*
 * Drives an app update through states kept in Compose state, so the dialog redraws on every
 * change. check asks Updater for the latest release on the IO dispatcher and ends in Available,
 * UpToDate, Idle or Failed. download passes through Downloading, with progress, and ends in
 * Downloaded or Failed. install acts only in Downloaded. Guards stop a second check or download
 * from starting while one runs.
 */
package com.example.leoncommunity.ui

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.example.leoncommunity.update.Updater
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Where the update flow stands; UpdateDialog shows every state but Idle. */
sealed class UpdateState {
    object Idle : UpdateState()
    object Checking : UpdateState()
    object UpToDate : UpdateState()
    class Failed(val message: String) : UpdateState()
    class Available(val release: Updater.Release) : UpdateState()
    /** progress is 0..1, or negative while the size is unknown. */
    class Downloading(val release: Updater.Release, val progress: Float) : UpdateState()
    class Downloaded(val release: Updater.Release, val file: File) : UpdateState()
}

/** Runs the update flow (check → download → install) in [scope]; see rememberUpdateController. */
class UpdateController(private val scope: CoroutineScope) {
    var state by mutableStateOf<UpdateState>(UpdateState.Idle)
        private set

    /** Looks for a newer release. A [quiet] check shows nothing unless one is found. */
    fun check(quiet: Boolean) {
        // A quiet check leaves the shown state as it is until a release turns up.
        if (state is UpdateState.Checking || state is UpdateState.Downloading) return
        if (!quiet) state = UpdateState.Checking
        scope.launch {
            state = try {
                val r = withContext(Dispatchers.IO) { Updater.latest() }
                when {
                    r != null -> UpdateState.Available(r)
                    quiet -> UpdateState.Idle
                    else -> UpdateState.UpToDate
                }
            } catch (e: Exception) {
                // A quiet check turns errors into Idle, so a background check never shows a
                // failure.
                if (quiet) UpdateState.Idle else UpdateState.Failed(e.message ?: "Couldn't check for updates")
            }
        }
    }

    fun download(ctx: Context, release: Updater.Release) {
        if (state is UpdateState.Downloading) return
        state = UpdateState.Downloading(release, -1f)
        scope.launch {
            state = try {
                val f = withContext(Dispatchers.IO) {
                    // Each progress report replaces the state with a new Downloading. The
                    // assignment after withContext then sets Downloaded or Failed last.
                    Updater.download(ctx.applicationContext, release) { p -> state = UpdateState.Downloading(release, p) }
                }
                UpdateState.Downloaded(release, f)
            } catch (e: Exception) {
                UpdateState.Failed(e.message ?: "Download failed")
            }
        }
    }

    fun install(ctx: Context) {
        (state as? UpdateState.Downloaded)?.let { Updater.install(ctx, it.file) }
    }

    fun dismiss() {
        // A running download cannot be dismissed, so its progress stays shown.
        if (state !is UpdateState.Downloading) state = UpdateState.Idle
    }
}
