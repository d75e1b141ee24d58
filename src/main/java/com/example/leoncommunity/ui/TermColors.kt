/*
 * Picks one of two fixed color sets from the dark flag at construction. Each val is assigned
 * exactly once in the init branch, so an instance never changes palette and a new one is needed
 * when the mode flips.
 */
package com.example.leoncommunity.ui

import androidx.compose.ui.graphics.Color
import com.example.leoncommunity.ui.theme.danger
import com.example.leoncommunity.ui.theme.emerald
import com.example.leoncommunity.ui.theme.surface
import com.example.leoncommunity.ui.theme.textMuted
import com.example.leoncommunity.ui.theme.textPrimary

/**
 * Resolved colors for the terminal: an explicit dark palette, and a light
 * variant built from the theme colors.
 */
internal class TermColors(dark: Boolean) {
    val bg: Color
    val border: Color
    val text: Color
    val muted: Color
    val accent: Color
    val hot: Color               // emphasis
    val fail: Color              // error

    init {
        if (dark) {
            bg     = Color(0xE6040A08)
            border = Color(0x5534D399)
            text   = Color(0xFFE5E7EB)
            muted  = Color(0xFF7D8A86)
            accent = Color(0xFF34D399)
            hot    = Color(0xFFD1FFEA)
            fail   = Color(0xFFF87171)
        } else {
            bg     = surface.copy(alpha = 0.94f)
            border = emerald.copy(alpha = 0.35f)
            text   = textPrimary
            muted  = textMuted
            accent = emerald
            // In the light palette hot equals accent, so the emphasis color stands apart only in
            // the dark set.
            hot    = emerald
            fail   = danger
        }
    }
}
