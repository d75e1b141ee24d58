package com.example.leoncommunity.ui

// Closes the sheet first, then runs the given action.
internal class DismissThenStart(private val onDismiss: () -> Unit, private val start: () -> Unit) : () -> Unit {
    /**
     * The sheet is dismissed first, and only then does start run.
     */
    override fun invoke() { onDismiss(); start() }
}
