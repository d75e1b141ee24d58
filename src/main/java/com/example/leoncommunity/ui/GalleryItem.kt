/*
 * Holds one picked media entry: its uri, whether it is a video, and its duration.
 */
package com.example.leoncommunity.ui

import android.net.Uri

internal data class GalleryItem(val uri: Uri, val video: Boolean, val durationMs: Long)
