/*
 * Returns a callback that registers a held voice upload under peer, storing its string argument as
 * media.
 */
package com.example.leoncommunity.ui

import java.io.File

import kotlin.Triple

internal fun holdVoiceUpload(peer: Long, id: Long, res: Triple<File, Long, List<Int>>, w: List<Int>, reply: Long?): (String) -> Unit = { st ->
    Uploads.holding(peer, PendingUpload(id, "voice", res.first, res.second, w, media = st, holding = true, replyTo = reply))
}
