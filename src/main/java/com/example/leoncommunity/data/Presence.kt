package com.example.leoncommunity.data

/** A peer's presence and profile bits shown in a chat header and profile. */
data class Presence(
    val online: Boolean,
    val lastSeen: String?,
    val bio: String?,
    val username: String?,
    val muted: Boolean,
)
