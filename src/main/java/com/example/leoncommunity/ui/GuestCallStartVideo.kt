package com.example.leoncommunity.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal class GuestCallStartVideo(
    private val scope: CoroutineScope,
    private val busy: MutableState<Boolean>,
    private val error: MutableState<String>,
    private val ctx: Context,
    private val onBack: () -> Unit
) : (() -> Unit) {
    /**
     * Same call as GuestCallStartVoice except that the last argument is true.
     */
    override fun invoke() {
        guestCallPageStart(scope, busy, error, ctx, onBack, true)
    }
}
