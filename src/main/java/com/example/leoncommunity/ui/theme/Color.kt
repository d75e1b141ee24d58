package com.example.leoncommunity.ui.theme

import androidx.compose.ui.graphics.Color

// Default theme = DarkHacker. The live colours come from ThemeState.palette,
// so switching theme repaints everything.
val DarkHacker = Palette(
    bg = Color(0xFF0A0A0F), surface = Color(0xFF11141C), surfaceVariant = Color(0xFF1A1F2B),
    border = Color(0x33FFFFFF), text = Color(0xFFE5E7EB), muted = Color(0xFF8B93A7),
    accent = Color(0xFF34D399), onAccent = Color(0xFF04120C),
    mineBubble = Color(0xFF0E7A5F), mineText = Color(0xFFEAFFF7), mineMuted = Color(0xB3D1FAE5),
    theirBubble = Color(0xFF1A1F2B), danger = Color(0xFFF87171),
    grid = Color(0x0D34D399), isDark = true)

/**
 * Used for mode "light", or for "system" while the device is not in dark mode.
 */
val LightHacker = Palette(
    bg = Color(0xFFEFF5EE), surface = Color(0xFFF8FBF6), surfaceVariant = Color(0xFFDDE9DC),
    border = Color(0x2E0B3D2A), text = Color(0xFF0B1F16), muted = Color(0xFF557063),
    accent = Color(0xFF047857), onAccent = Color(0xFFF0FFF8),
    mineBubble = Color(0xFFC9EEDB), mineText = Color(0xFF052A1C), mineMuted = Color(0xB3136B4B),
    theirBubble = Color(0xFFFFFFFF), danger = Color(0xFFDC2626),
    grid = Color(0x14047857), isDark = false)

// The rest of the app refers to these names. They resolve against the active
// palette on each read, so changing the theme changes the whole app live.
val bg                 get() = ThemeState.palette.bg
/**
 * These are getters, not stored values: each read goes through ThemeState's snapshot state, so a
 * composable that reads one recomposes when the theme changes. Copying one into a top-level val
 * would freeze it.
 */
val surface            get() = ThemeState.palette.surface
val surfaceVariantDark get() = ThemeState.palette.surfaceVariant
val borderDim          get() = ThemeState.palette.border
val textPrimary        get() = ThemeState.palette.text
val textMuted          get() = ThemeState.palette.muted
val emerald            get() = ThemeState.palette.accent      // the "theme colour"
val emeraldInk         get() = ThemeState.palette.onAccent
val mineBubble         get() = ThemeState.palette.mineBubble
val mineText           get() = ThemeState.palette.mineText
val mineMuted          get() = ThemeState.palette.mineMuted
val theirBubble        get() = ThemeState.palette.theirBubble
val danger             get() = ThemeState.palette.danger
val gridLine           get() = ThemeState.palette.grid
/**
 * Not part of Palette: it is chosen from isDark alone, so any palette with the same isDark gets
 * the same tick colour.
 */
val seenTick           get() = if (ThemeState.palette.isDark) Color(0xFF5EEAD4) else Color(0xFF0369A1)
