package com.example.leoncommunity.ui

import com.example.leoncommunity.data.Message

/**
 * One entry in the message list; sealed, so a `when` over rows must handle every kind.
 */
internal sealed class Row {
    data class Day(val key: String, val label: String) : Row()
    // already-delivered message; `album` carries every photo/video when this
    // bubble stands for a whole multi-attachment message.
    data class Msg(val m: Message, val above: Boolean = false, val below: Boolean = false, val album: List<Message>? = null) : Row()
    // queued for upload.
    data class Pending(val p: PendingUpload, val above: Boolean = false, val below: Boolean = false) : Row()
    /**
     * Several queued uploads drawn as one bubble, with the same above/below flags as Pending.
     */
    data class PendingAlbum(val items: List<PendingUpload>, val above: Boolean = false, val below: Boolean = false) : Row()
}
