/*
 * Passes each download progress value into Compose state by launching a coroutine in the given
 * scope to write it.
 */
package com.example.leoncommunity.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class MediaProgressListener(private val scope: CoroutineScope, private val progress: MutableState<Float?>) : (Float) -> Unit {
    override fun invoke(p: Float) {
        scope.launch {
            progress.value = p
        }
    }
}
