/*
 * Binds an album and one position in it into a callback that opens that message.
 */
package com.example.leoncommunity.ui

import com.example.leoncommunity.data.Message

/** Opens `index`-th media of an album/batch. */
private class AlbumBubbleOpenMedia(
    private val onOpenMedia: (Message) -> Unit,
    private val album: List<Message>,
    private val index: Int,
) : () -> Unit {
    override fun invoke() {
        // index must lie within album's bounds.
        onOpenMedia(album[index])
    }
}
