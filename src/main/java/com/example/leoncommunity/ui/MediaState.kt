package com.example.leoncommunity.ui

import java.io.File

/**
 * Local file, download progress and failure state of a chat bubble's media,
 * with the action that starts the download.
 */
class MediaState(
    val file: File?,
    val progress: Float?,
    val failed: Boolean,
    val download: () -> Unit,
)
