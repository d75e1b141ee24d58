/*
 * Turns a menu tap into the "reply" action string for onAction.
 */
package com.example.leoncommunity.ui

/** Emits action "reply". */
internal class MessageMenuReplyAction(
    private val onAction: (String) -> Unit,
) : () -> Unit {
    override fun invoke() {
        onAction("reply")
    }
}
