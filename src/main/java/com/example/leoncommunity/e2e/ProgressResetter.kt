package com.example.leoncommunity.e2e

/** Resets the resend progress of [id] to zero. */
class ProgressResetter(private val id: Long) : () -> Unit {
    override fun invoke() {
        // The entry is kept at zero, not removed.
        Chat.resendProgress[id] = 0f
    }
}
