/*
 * Carries one message search result together with the peer's display details.
 */
package com.example.leoncommunity.data

data class MessageHit(
    val id: Long,
    val peerId: Long,
    val peerName: String,
    val avatar: String?,
    val initials: String,
    val color: String,
    val mine: Boolean,
    val body: String,
    val at: String,
)
