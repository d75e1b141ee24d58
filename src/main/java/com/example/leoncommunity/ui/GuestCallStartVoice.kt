package com.example.leoncommunity.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

/**
 * Starts the guest call with the last argument false. GuestCallStartVideo shares the same
 * captured state and passes true.
 */
internal class GuestCallStartVoice(
    private val scope: CoroutineScope,
    private val busy: MutableState<Boolean>,
    private val error: MutableState<String>,
    private val ctx: Context,
    private val onBack: () -> Unit
) : (() -> Unit) {
    override fun invoke() {
        guestCallPageStart(scope, busy, error, ctx, onBack, false)
    }
}
