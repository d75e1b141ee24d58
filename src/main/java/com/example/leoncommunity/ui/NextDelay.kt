package com.example.leoncommunity.ui

import android.content.Context

internal class NextDelay(private val ctx: Context) : () -> Unit {
    /**
     * An unlisted delayMs gives index -1, so this selects DELAYS[0].
     */
    override fun invoke() {
        // Step to the next lock delay, wrapping around to the first one
        AppLock.setDelay(ctx, AppLock.DELAYS[(AppLock.DELAYS.indexOf(AppLock.delayMs) + 1) % AppLock.DELAYS.size])
    }
}
