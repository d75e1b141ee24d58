/*
 * Builds a callback that ignores its Offset and halts any running offset animation, launched
 * because stop suspends.
 */
package com.example.leoncommunity.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector2D
import androidx.compose.ui.geometry.Offset

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private fun CoroutineScope.SwipeStopHandler(off: Animatable<Offset, AnimationVector2D>): (Offset) -> Unit = { launch { off.stop() } }
