/*
 * Polls the signalling server in a loop until the coroutine is cancelled or the wait for a peer
 * runs out. Each round stores the returned cursor for the next poll, meets the first member other
 * than this peer, refreshes knocks for a host, and passes every message to handleSignal.
 */
package com.example.leoncommunity.call

import com.example.leoncommunity.data.IceServer
import com.example.leoncommunity.data.Signal
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlin.jvm.internal.Ref

internal suspend fun CoroutineScope.startPollLoop(
    code: String,
    myPeer: String,
    cursor: Ref.LongRef,
    hostKey: String?,
    engine: CallEngine,
    ice: List<IceServer>,
) {
    val started = System.currentTimeMillis()
    while (isActive) {
        // Any failed round is swallowed, so the timeout check and delay still run and polling
        // continues.
        try {
            val r = Signal.poll(code, myPeer, cursor.element)
            cursor.element = r.cursor
            r.members.firstOrNull { it.peer != myPeer }?.let { engine.meet(it.peer, ice) }
            // Only a host (hostKey set) tracks knocks, and state is updated only when the waiting
            // list changed.
            if (hostKey != null && r.waiting != engine.state.knocks) {
                engine.applyWaiting(r)
                if (r.waiting.isNotEmpty() && engine.remotePeer == null)
                    engine.step(Step.PEER, StepState.RUN, r.waiting.first().name + " is knocking")
            }
            for (m in r.messages) engine.handleSignal(m, ice)
        } catch (_: Exception) {
        }
        // Give up when nobody joins: 30 min for a host, 1 min for a guest.
        if (engine.remotePeer == null &&
            System.currentTimeMillis() - started >= (if (hostKey != null) 1_800_000L else 60_000L)
        ) {
            engine.noAnswer = true
            engine.ringTimeout()
            break
        }
        // Poll slowest once connected, fastest while a peer is negotiating.
        val connected = engine.state.connectedAt != null && !engine.state.reconnecting
        // Example: a host alone polls every 400 ms, 200 ms once a remote peer exists but is not
        // connected, and 1000 ms when connected and not reconnecting.
        val interval =
            if (connected) 1000L
            else if (engine.remotePeer == null) 400L else 200L
        delay(interval)
    }
}
