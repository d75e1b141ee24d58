/*
 * Builds the reset dialog's confirm handler, which closes the dialog at once and then runs setup
 * on the IO dispatcher in the given scope.
 */
package com.example.leoncommunity.ui

import android.widget.Toast
import com.example.leoncommunity.e2e.E2e
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal fun resetConfirmedAction(scope: kotlinx.coroutines.CoroutineScope, confirmReset: androidx.compose.runtime.MutableState<Boolean>, ctx: android.content.Context, attempt: androidx.compose.runtime.MutableState<Int>): () -> Unit = {
    confirmReset.value = false
    scope.launch {
        try {
            withContext(Dispatchers.IO) { E2e.setup(ctx, true, true) }
            // Reached only if setup returned normally; a failure shows a toast instead and
            // triggers no recheck, so the screen stays as it was.
            attempt.value += 1
        } catch (e: Exception) {
            Toast.makeText(ctx, e.message ?: "Couldn't reset", Toast.LENGTH_LONG).show()
        }
    }
}
