/*
 * Wraps a Boolean callback as a no-argument action that always passes false.
 */
package com.example.leoncommunity.ui

internal class CallFalseAction(private val onCall: (Boolean) -> Unit) : () -> Unit {
    override fun invoke() {
        onCall(false)
    }
}
