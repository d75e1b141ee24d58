package com.example.leoncommunity.e2e

// Progress of a resumed upload, posted to the main thread.
internal class ResumeProgressCallback(private val id: Long) : (Float) -> Unit {
    /**
     * Progress from deliver is wrapped and posted to the main thread, not applied here.
     */
    override fun invoke(f: Float) {
        Chat.onMain(ProgressSetter(id, f))
    }
}
