package com.example.leoncommunity.data

/** A page of messages in a thread, a second list of recent messages, the paging cursor, and whether
 * more messages can be loaded. */
data class ThreadPage(
    val messages: List<Message>,
    val recent: List<Message>,
    val cursor: Long,
    val hasMore: Boolean = false,
    /** Pinned messages and the peer's presence, if known. */
    val pinned: List<PinnedRef> = emptyList(),
    val peer: Presence? = null,
)
