package com.example.leoncommunity.ui.theme

import androidx.compose.ui.graphics.Color

/** A complete colour palette the whole app understands. */
class Palette(
    val bg: Color, val surface: Color, val surfaceVariant: Color, val border: Color,
    val text: Color, val muted: Color,
    val accent: Color, val onAccent: Color,
    val mineBubble: Color, val mineText: Color, val mineMuted: Color,
    val theirBubble: Color, val danger: Color, val grid: Color, val isDark: Boolean)
