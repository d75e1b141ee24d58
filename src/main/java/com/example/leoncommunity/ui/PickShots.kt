package com.example.leoncommunity.ui

import android.content.Context
import android.net.Uri
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Picker result: cap the selection to the remaining room (5 shots in total),
 * process the images on the IO dispatcher, and hand the resulting Shots back via onPicked.
 * onError gets a human-readable notice for cap overflow / unreadable images.
 */
internal suspend fun pickShots(
    shots: () -> List<Shot>,
    uris: List<Uri>,
    onError: (String) -> Unit,
    onPicked: (List<Shot>) -> Unit,
    ctx: Context,
) {
    // With 3 shots already present, room is 2.
    val room = 5 - shots().size
    val raw = withContext(Dispatchers.IO) { pickImages(uris, room, ctx) }
    // Compared against the capped count, so extra picks aren't reported as unreadable.
    if (raw.size < uris.take(room).size) onError("Couldn't read some of those images.")
    if (uris.size > room) onError("Up to 5 screenshots.")
    // Calls shots() again after the IO work, so the latest list is extended.
    onPicked(shots() + raw.map { Shot.Local(it.bytes, it.preview) })
}
