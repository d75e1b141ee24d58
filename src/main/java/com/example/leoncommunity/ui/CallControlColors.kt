/*
 * Gives call control buttons their fill and icon colors: a button that is on gets a solid
 * foreground fill with a contrasting tint, and one that is off gets a faint fill with a foreground
 * tint.
 */
package com.example.leoncommunity.ui

import androidx.compose.ui.graphics.Color
import com.example.leoncommunity.ui.theme.bg
import com.example.leoncommunity.ui.theme.textPrimary

/** Цвета кнопок управления звонком; `overVideo` — кнопки поверх видео. */
internal class CallControlColors(overVideo: Boolean) {
    private val fg = if (overVideo) Color.White else textPrimary
    private val idle = if (overVideo) Color.Black.copy(alpha = 0.38f) else textPrimary.copy(alpha = 0.10f)
    private val activeTint = if (overVideo) Color.Black else bg
    fun bg(on: Boolean): Color = if (on) fg else idle
    fun tint(on: Boolean): Color = if (on) activeTint else fg
}
