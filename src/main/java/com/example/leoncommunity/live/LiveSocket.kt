package com.example.leoncommunity.live

import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.asSharedFlow

/**
 * The local side of the realtime channel. The socket itself is not here yet; until it is, this
 * only passes on the changes made on this device, so open screens reload without waiting for a
 * poll.
 */
object LiveSocket {
    /** Sent with [events] when people's profiles were refreshed rather than one chat. */
    const val PEOPLE = 0L

    // tryEmit never suspends: with the buffer full the oldest nudge is dropped, a newer one follows.
    private val nudges = MutableSharedFlow<Long>(extraBufferCapacity = 64, onBufferOverflow = BufferOverflow.DROP_OLDEST)

    /** The peer whose chat changed here, or [PEOPLE]. */
    val events = nudges.asSharedFlow()

    /** A message to [peer] left this device: its chat and the chat list are stale. */
    fun local(peer: Long) { nudges.tryEmit(peer) }

    /** Profiles were just refreshed: whatever shows people is stale. */
    fun kickPeople() { nudges.tryEmit(PEOPLE) }
}
