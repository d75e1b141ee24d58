/*
 * Wraps a Boolean callback as a no-argument action that always passes true.
 */
package com.example.leoncommunity.ui

internal class CallTrueAction(private val onCall: (Boolean) -> Unit) : () -> Unit {
    override fun invoke() {
        onCall(true)
    }
}
