package com.example.leoncommunity.e2e

/** Sets the resend progress of [id] to [p]. */
class ProgressSetter(private val id: Long, private val p: Float) : () -> Unit {
    override fun invoke() {
        // Overwrites any earlier value; p is stored without a range check.
        Chat.resendProgress[id] = p
    }
}
