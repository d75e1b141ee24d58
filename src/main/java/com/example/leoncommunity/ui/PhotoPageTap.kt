package com.example.leoncommunity.ui

import androidx.compose.ui.geometry.Offset

/** A single tap on the photo is forwarded to [onTap]. */
internal fun photoPageTap(onTap: () -> Unit): (Offset) -> Unit = { onTap() }
