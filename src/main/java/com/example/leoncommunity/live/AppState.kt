package com.example.leoncommunity.live

/**
 * What the app is currently showing to the user, kept in plain `@Volatile` fields so any
 * thread can read it without going through the compose state tree.
 *
 * `visible` tells whether the app UI is in the foreground; `openThreadId` is the conversation
 * currently open, or null.
 */
object AppState {
    /**
     * Volatile so a write on one thread is seen by readers on other threads without locking.
     */
    @Volatile
    var visible: Boolean = false

    @Volatile
    var openThreadId: Long? = null
}
