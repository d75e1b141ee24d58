package com.example.leoncommunity.ui.theme

// The colours of Color.kt under the names the screens import (capitalised, or the palettes in lower
// case). Their own file: on the JVM, Bg and bg in one file would clash as getBg().
val Bg                 get() = bg
val SurfaceVariantDark get() = surfaceVariantDark
val TextPrimary        get() = textPrimary
val TextMuted          get() = textMuted
/** A step fainter than textMuted, for tertiary marks such as a close glyph. */
val TextTertiary       get() = textMuted.copy(alpha = 0.7f)
val Emerald            get() = emerald
val Danger             get() = danger
val darkHacker         get() = DarkHacker
val lightHacker        get() = LightHacker
