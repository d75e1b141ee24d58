package com.example.leoncommunity

/** Синглтон-лямбда: запомнить contactId для последующего открытия. */
internal object PendingOpenSetter : (Long) -> Unit {
    /**
     * Each call overwrites any earlier pending id; only the latest is kept.
     */
    override fun invoke(id: Long) { MainActivity.pendingOpenContactId = id }
}
