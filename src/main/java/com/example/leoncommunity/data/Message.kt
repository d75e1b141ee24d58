/*
 * Holds one chat message as an immutable value. As a data class it gets value equality and copy(),
 * so any change yields a new instance.
 */
package com.example.leoncommunity.data

/**
 * Only the first nine parameters are required. The rest default to null, false or empty lists,
 * except fxDone and sent, which default to true.
 */
data class Message(
    val id: Long,
    val from: Long,
    val mine: Boolean,
    val kind: String,
    val body: String?,
    val room: String?,
    val ended: Boolean?,
    val read: Boolean,
    val at: String,
    val media: String? = null,
    val durationMs: Long? = null,
    val waveform: List<Int> = emptyList(),
    val reactions: List<Reaction> = emptyList(),
    val reply: ReplyRef? = null,
    val forwardedFrom: String? = null,
    val edited: Boolean = false,
    val pinned: Boolean = false,
    val deleted: Boolean = false,
    val delivered: Boolean = false,
    val fileName: String? = null,
    val fileSize: Long? = null,
    val mime: String? = null,
    val width: Int? = null,
    val height: Int? = null,
    val group: String? = null,
    val fxDone: Boolean = true,
    val sent: Boolean = true,
)
