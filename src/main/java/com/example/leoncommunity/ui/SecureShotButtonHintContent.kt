/*
 * Draws the collapsed screenshot tab as a slim edge handle whose border and chevron alpha follow
 * the pulse animation, inside a wider transparent box that takes the tap and swipe input.
 */
package com.example.leoncommunity.ui

import android.content.Context
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronLeft
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.dp
import com.example.leoncommunity.ui.HackerFx.Neon

/** Collapsed tab: a pulsing chevron handle on the screen edge. */
@Composable
internal fun AnimatedVisibilityScope.SecureShotButtonHintContent(
    moveIt: Modifier,
    ctx: Context,
    awake: MutableIntState,
    swipePx: Float,
) {
    // remember keeps one Animatable across recompositions; it starts at full opacity, 1f.
    val pulse = remember { Animatable(1f) }
    // Keyed on Unit, the effect starts once when the handle enters composition and is cancelled
    // when it leaves.
    LaunchedEffect(Unit) { secureShotPulse(pulse) }
    // Reading pulse.value during composition recomposes the handle on each animation change, so
    // both alphas follow it.
    val glow = pulse.value

    // Both pointerInput blocks are keyed on Unit, so they keep the first ctx, awake and swipePx
    // they capture.
    Box(
        Modifier
            .size(width = 30.dp, height = 72.dp) // generous tap target, slim visible tab
            .pointerInput(Unit) { secureShotTap(ctx, awake) }
            .pointerInput(Unit) { secureShotSwipe(swipePx, ctx, awake) }
            .then(moveIt),
        contentAlignment = Alignment.CenterEnd,
    ) {
        // The 12×52 dp tab sits at the end edge of the 30×72 box, with only its start corners
        // rounded.
        Box(
            Modifier
                .size(12.dp, 52.dp)
                .clip(RoundedCornerShape(topStart = 8.dp, bottomStart = 8.dp))
                .background(Glass)
                .border(1.dp, Neon.copy(alpha = glow), RoundedCornerShape(topStart = 8.dp, bottomStart = 8.dp)),
            contentAlignment = Alignment.Center,
        ) {
            Icon(
                Icons.Filled.ChevronLeft,
                contentDescription = "Show the screenshot tab",
                tint = Neon.copy(alpha = glow),
                modifier = Modifier.size(14.dp),
            )
        }
    }
}
