package com.example.leoncommunity.ui

/** Action that does nothing. */
internal object FeedbackEmptyAction : () -> Unit {
    /**
     * One shared instance for any callback that should do nothing.
     */
    override fun invoke() {}
}
