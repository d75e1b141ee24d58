/*
 * Reads one pointer gesture, from first touch to release, and turns it into a video player action.
 * During the long-press timeout it measures movement from the down point. A release toggles the
 * chrome flag, and a mostly horizontal move past touch slop is ignored. A vertical move drives
 * dragY, then either slides off and closes or springs back. If the timeout passes with none of
 * these, playback is started and speed follows horizontal offset until release.
 */
package com.example.leoncommunity.ui

import android.media.MediaPlayer
import android.widget.VideoView
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlin.math.abs
import kotlin.math.roundToInt

/**
 * 제스처 분류: 롱프레스 대기 시간 안에 손을 떼면 탭, 터치 슬롭을 넘으면
 * 가로=패스 / 세로=드래그, 그 외에는 롱프레스 배속으로 처리한다.
 */
internal suspend fun AwaitPointerEventScope.detectVideoGesture(
    coroutineScope: CoroutineScope,
    dismissAt: Float,
    speedStep: Float,
    chromeState: MutableState<Boolean>,
    dragY: Animatable<Float, AnimationVector1D>,
    screenH: Float,
    onClose: () -> Unit,
    viewState: MutableState<VideoView?>,
    playingState: MutableState<Boolean>,
    holdSpeedState: MutableState<Float?>,
    playerState: MutableState<MediaPlayer?>
) {
    val downChange = awaitFirstDown()
    val start = downChange.position
    val touchSlop = viewConfiguration.touchSlop
    val longPressTimeout = viewConfiguration.longPressTimeoutMillis

    // 롱프레스 대기 시간 동안 이동을 추적해 의도(탭/패스/드래그)를 판정, 시간 초과 시 null
    val intent: String? = withTimeoutOrNull(longPressTimeout) {
        var result: String? = null
        while (result == null) {
            val event = awaitPointerEvent()
            // Only the first pointer's change is read; other fingers do not affect classification.
            val pressed = event.changes.first()
            val delta = pressed.position - start
            result = when {
                !pressed.pressed -> "tap"
                // Example: slop 20, move (15, 15) gives distance about 21.2, past slop; since x is
                // not greater than y, a tie counts as drag.
                delta.getDistance() > touchSlop -> {
                    if (abs(delta.x) > abs(delta.y)) "pass" else "drag"
                }
                else -> null
            }
        }
        result
    }

    // 가로 우세 = 처리하지 않음, 세로 우세 = 드래그, 대기 시간 내 판정 없음 = 롱프레스 배속
    when (intent) {
        "pass" -> return
        "tap" -> {
            chromeState.value = !chromeState.value
            return
        }
        "drag" -> {
            chromeState.value = true
            var totalDy = 0f
            var movePress = awaitPointerEvent().changes.first()
            while (movePress.pressed) {
                // Offset is taken from the original down point, so snapTo receives an absolute
                // position and the last value before release decides dismissal.
                totalDy = movePress.position.y - start.y
                coroutineScope.launch { dragY.snapTo(totalDy) }
                movePress.consume()
                movePress = awaitPointerEvent().changes.first()
            }
            // Magnitude is compared, so dragging either up or down past dismissAt closes; the sign
            // picks which edge to animate toward.
            if (abs(totalDy) > dismissAt) {
                coroutineScope.launch {
                    dragY.animateTo(if (totalDy > 0f) screenH else -screenH, tween(180))
                    closeVideoPlayer(onClose, viewState)
                }
            } else {
                coroutineScope.launch { dragY.animateTo(0f, tween(220)) }
            }
            return
        }
    }

    // 롱프레스: 기본 2.0배속, 좌우 드래그에 따라 0.5~3.0배속 사이에서 단계적으로 변경
    if (viewState.value?.isPlaying != true) {
        viewState.value?.start()
        playingState.value = true
    }
    var speed = 2f
    holdSpeedState.value = speed
    setPlayerSpeed(playerState, speed)

    var press = awaitPointerEvent().changes.first()
    while (press.pressed) {
        val dx = press.position.x - start.x
        // Example: speedStep 40, dx 90 gives 2.25, rounded to 2 steps, so 2.5x; dx -320 gives -8
        // steps, 0x, clamped to 0.5x.
        val steps = (dx / speedStep).roundToInt()
        // 0.25배 단위로 스냅 (예: 2.0, 2.25, 2.5)
        val newSpeed = (2f + steps * 0.25f).coerceIn(0.5f, 3f)
        // The player is updated only when the snapped step changes, not on every move event.
        if (newSpeed != speed) {
            speed = newSpeed
            holdSpeedState.value = speed
            setPlayerSpeed(playerState, speed)
        }
        press.consume()
        press = awaitPointerEvent().changes.first()
    }
    // Null marks that the hold has ended.
    holdSpeedState.value = null
    setPlayerSpeed(playerState, 1f) // 손 떼면 원속(1.0배)으로 복귀
}
