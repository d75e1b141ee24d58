/*
 * Joins a call through Signal and returns the join result. On an IOException it first shows a
 * retrying note on the signal step; every exception is then rethrown unchanged.
 */
package com.example.leoncommunity.call

import com.example.leoncommunity.data.Signal
import java.io.IOException

internal suspend fun startJoinCall(
    code: String,
    myPeer: String,
    name: String,
    hostKey: String?,
    engine: CallEngine,
): Signal.JoinResult {
    try {
        return Signal.join(code, myPeer, name, hostKey)
    } catch (e: Exception) {
        if (e is IOException) {
            engine.step(Step.SIGNAL, StepState.RUN, "network changing — retrying…")
        }
        throw e
    }
}
