package com.example.leoncommunity.ui

import androidx.compose.ui.graphics.painter.BitmapPainter

// A picked image: its raw bytes and a decoded preview.
internal class PickedImage(val bytes: ByteArray, val preview: BitmapPainter)
