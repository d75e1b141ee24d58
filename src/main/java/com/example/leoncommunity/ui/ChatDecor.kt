package com.example.leoncommunity.ui

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/** Bubble padding with room for the tail: on the right for `mine`, on the left for theirs. */
val TailWidth: Dp = 0.dp
/**
 * With TailWidth at 0.dp, both sides get just the horizontal padding.
 */
fun bubblePadding(mine: Boolean, horizontal: Dp, top: Dp, bottom: Dp) =
  PaddingValues((if (mine) 0.dp else TailWidth) + horizontal, top, horizontal + (if (mine) TailWidth else 0.dp), bottom)
