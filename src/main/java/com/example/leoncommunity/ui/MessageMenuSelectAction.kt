/*
 * Turns a menu tap into the "select" action string for onAction.
 */
package com.example.leoncommunity.ui

/** Emits action "select". */
internal class MessageMenuSelectAction(
    private val onAction: (String) -> Unit,
) : () -> Unit {
    override fun invoke() {
        onAction("select")
    }
}
