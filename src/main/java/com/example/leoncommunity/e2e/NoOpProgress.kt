package com.example.leoncommunity.e2e

// Progress callback that ignores its value.
internal object NoOpProgress : ((Float) -> Unit) {
    /**
     * One shared instance; every progress value passed in is dropped.
     */
    override fun invoke(@Suppress("UNUSED_PARAMETER") f: Float) {}
}
