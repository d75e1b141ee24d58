/*
 * Builds an offset lambda that rereads the Animatable on each call, ignoring density and
 * truncating both float coordinates toward zero into pixels.
 */
package com.example.leoncommunity.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector2D
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntOffset

fun offsetOfPos(pos: Animatable<Offset, AnimationVector2D>): (Density) -> IntOffset =
    { IntOffset(pos.value.x.toInt(), pos.value.y.toInt()) }
