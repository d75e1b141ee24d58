package com.example.leoncommunity.data

/** A link found in a chat's messages, with the message it came from. */
data class SharedLink(
    val id: Long,
    val url: String,
    val mine: Boolean,
    val createdAt: String,
    val context: String = "",
)
