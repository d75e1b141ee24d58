package com.example.leoncommunity.e2e

import android.content.ContentValues
import java.io.File

/** Fills the message row columns for a sent media file. */
internal fun SendMediaRow(
    name: String, shownName: String, local: File, type: String,
    w: Int?, h: Int?, durationMs: Long?, waveform: List<Int>,
    group: String?, forwardedFrom: String?, rp: Pair<String, String>?
) = { values: ContentValues ->
    values.put("media", name)
    values.put("file_name", shownName)
    values.put("file_size", local.length())
    values.put("mime", type)
    if (w != null) values.put("width", w)
    if (h != null) values.put("height", h)
    if (durationMs != null) values.put("duration_ms", durationMs)
    if (waveform.isNotEmpty()) values.put("waveform", waveform.joinToString(","))
    values.put("grp", group)
    values.put("fwd", forwardedFrom)
    if (rp != null) values.put("reply_uid", rp.first)
}
