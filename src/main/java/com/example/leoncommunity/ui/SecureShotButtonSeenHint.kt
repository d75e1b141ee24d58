package com.example.leoncommunity.ui

import android.content.Context

/** Marks the hint as seen. */
internal class SecureShotButtonSeenHint(private val ctx: Context) : () -> Unit {
    override fun invoke() {
        // Only forwards the context; what "seen" stores is decided by SecureShot.
        SecureShot.seenHint(ctx)
    }
}
