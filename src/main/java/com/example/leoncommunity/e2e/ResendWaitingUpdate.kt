/*
 * Records an upload's waiting flag in Chat.resendWaiting under its id.
 */
package com.example.leoncommunity.e2e

internal class ResendWaitingUpdate(private val id: Long, private val waiting: Boolean) : () -> Unit {
    override fun invoke() {
        Chat.resendWaiting[id] = waiting
    }
}
