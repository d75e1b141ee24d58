package com.example.leoncommunity.ui

import java.io.File

// One file upload that is in flight, waiting, or failed.
internal data class PendingUpload(
    val localId: Long,
    val kind: String,
    val file: File,
    val durationMs: Long?,
    val waveform: List<Int>,
    val progress: Float = 0f,
    val failed: Boolean = false,
    val waiting: Boolean = false,
    val error: String? = null,
    val name: String? = null,
    val mime: String? = null,
    val width: Int? = null,
    val height: Int? = null,
    val caption: String? = null,
    val replyTo: Long? = null,
    val group: String? = null,
    /** Held back while it is made ready (a voice changed, a face drawn): what is being done. */
    val media: String? = null,
    val holding: Boolean = false,
    val processing: Boolean = false,
    val faceNote: String? = null,
)
