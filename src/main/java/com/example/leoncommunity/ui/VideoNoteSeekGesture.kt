/*
 * Pointer handler for a circular video note that lets a drag starting on the progress handle scrub
 * playback. It places the handle from VoicePlayer's position and duration, with zero progress at
 * the top of the ring. It then maps each pointer move to a clockwise fraction around the ring and
 * passes it to VoicePlayer.seekTo until the pointer is released.
 */
package com.example.leoncommunity.ui

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.unit.dp
import com.example.leoncommunity.media.VoicePlayer
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin

private suspend fun AwaitPointerEventScope.videoNoteSeekGesture() {
    val down = awaitFirstDown(requireUnconsumed = false)
    val center = Offset(size.width / 2f, size.width / 2f)
    val ringRadius = (size.width / 2f) - 10.dp.toPx()
    // Progress handle angle, starting at the top of the ring
    val handleAngle = Math.toRadians(
        (VoicePlayer.positionMs.toFloat() / VoicePlayer.durationMs.coerceAtLeast(1L))
            .coerceIn(0f, 1f) * 360.0 - 90.0,
    )
    val handle = Offset(
        center.x + cos(handleAngle).toFloat() * ringRadius,
        center.y + sin(handleAngle).toFloat() * ringRadius,
    )
    // Only drags that start near the handle seek
    if ((down.position - handle).getDistance() > 34.dp.toPx()) return
    fun seekFrom(position: Offset) {
        // Clockwise angle from the top, mapped to 0..1
        val angle = atan2((position.x - center.x).toDouble(), -(position.y - center.y).toDouble())
        // atan2 yields -π..π, so adding 1 and taking mod 1 wraps negative angles: a point left of
        // center gives -π/2, which is -0.25, which becomes 0.75.
        val fraction = (((angle / (2 * Math.PI)) + 1.0) % 1.0).toFloat()
        VoicePlayer.seekTo(fraction)
    }
    down.consume()
    seekFrom(down.position)
    do {
        val event = awaitPointerEvent()
        // Stops if the tracked pointer vanishes; consuming each change keeps other handlers from
        // also reacting to the drag.
        val change = event.changes.firstOrNull { it.id == down.id } ?: break
        if (!change.pressed) {
            change.consume()
            break
        }
        change.consume()
        seekFrom(change.position)
    } while (true)
}
