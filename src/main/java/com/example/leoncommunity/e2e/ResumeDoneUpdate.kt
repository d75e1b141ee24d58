/*
 * Clears an upload's progress and waiting entries once its resume ends.
 */
package com.example.leoncommunity.e2e

internal class ResumeDoneUpdate(private val id: Long) : () -> Unit {
    override fun invoke() {
        Chat.resendProgress.remove(id)
        Chat.resendWaiting.remove(id)
    }
}
