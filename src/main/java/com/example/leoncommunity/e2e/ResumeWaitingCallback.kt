package com.example.leoncommunity.e2e

// Waiting flag of a resumed upload, posted to the main thread.
internal class ResumeWaitingCallback(private val id: Long) : (Boolean) -> Unit {
    /**
     * Wraps the flag in a ResendWaitingUpdate so the map write happens on main.
     */
    override fun invoke(w: Boolean) {
        Chat.onMain(ResendWaitingUpdate(id, w))
    }
}
