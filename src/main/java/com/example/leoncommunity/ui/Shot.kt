package com.example.leoncommunity.ui

import androidx.compose.ui.graphics.painter.BitmapPainter

/** Снимок: локальные байты с превью или сетевой URL. */
internal sealed class Shot {
    class Remote(val url: String) : Shot()
    /**
     * Holds the raw bytes together with an already built preview painter.
     */
    class Local(val bytes: ByteArray, val preview: BitmapPainter) : Shot()
}
