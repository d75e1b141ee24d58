package com.example.leoncommunity.ui

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// runs setup off the main thread and bumps the attempt counter on success
suspend fun linkWithRetry(ctx: Context, attempt: MutableState<Int>) {
    try {
        withContext(Dispatchers.IO) { setupRetry(ctx) }
        // Reached only when setup returns normally, so a failed attempt leaves the counter
        // unchanged.
        attempt.value += 1
    } catch (e: Exception) {
        // Shows the exception message as is, with a fixed fallback when it is null.
        Toast.makeText(
            ctx,
            e.message ?: "Couldn't link",
            Toast.LENGTH_LONG
        ).show()
    }
}
