package com.example.leoncommunity.ui

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.positionChange

/**
 * The hold-to-record gesture: tap toggles, 220ms hold goes
 * push-to-talk with cancel-left / lock-up drags, and once locked a
 * tap sends the recording.
 */
internal suspend fun AwaitPointerEventScope.holdGesture(
    cancelPx: Float,
    lockPx: Float,
    isLocked: State<Boolean>,
    lockedSend: State<() -> Unit>,
    toggle: State<() -> Unit>,
    holdStart: State<() -> Boolean>,
    holdRelease: State<() -> Unit>,
    holdDrag: State<(Float, Float) -> Unit>,
    holdCancel: State<() -> Unit>,
    holdLock: State<() -> Unit>,
) {
    // requireUnconsumed means a down already consumed by another handler never starts this
    // gesture.
    val down = awaitFirstDown(requireUnconsumed = true)
    when {
        // Locked: a tap (lifted, not cancelled) sends the recording.
        isLocked.value -> {
            if (waitForUpOrCancellation() != null) lockedSend.value()
        }

        else -> when (withTimeoutOrNull(220L) { holdEarlyCheck() } ?: 0) {
            // Lifted within 220ms: a tap toggles recording.
            1 -> toggle.value()

            // Cancelled within 220ms → nothing.
            2 -> return

            // Still down after 220ms → push-to-talk hold: drag left to
            // cancel, drag up to lock, lift to release.
            else ->
                if (!holdStart.value()) {
                    // Couldn't start → wait until the finger is lifted.
                    waitForUpOrCancellation()
                } else {
                    // Totals count movement only after the hold starts; drift during the first
                    // 220ms is ignored.
                    var totalX = 0f
                    var totalY = 0f
                    while (true) {
                        val event = awaitPointerEvent()
                        val change =
                            event.changes.firstOrNull { it.id == down.id }
                                ?: break
                        if (!change.pressed) {
                            holdRelease.value()
                            break
                        }
                        val d = change.positionChange()
                        totalX += d.x
                        totalY += d.y
                        // Consuming keeps other handlers from reacting to the drag.
                        change.consume()
                        holdDrag.value(totalX, totalY)
                        // Cancel is checked before lock, so a drag past both thresholds in one
                        // event cancels. Negative values mean left and up.
                        if (totalX < -cancelPx) {
                            holdCancel.value()
                            break
                        }
                        if (totalY < -lockPx) {
                            holdLock.value()
                            break
                        }
                    }
                }
        }
    }
}
