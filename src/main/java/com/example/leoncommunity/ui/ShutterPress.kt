/*
 * Handles one shutter press. pressed is set while the press is held. The code then calls tap, or
 * holdStart and later holdEnd. Each callback is read from its State when it fires.
 */
package com.example.leoncommunity.ui

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.AwaitPointerEventScope

// 「輕按／長按」快門手勢：按下時快門未啟用則略過；320ms 內放開視為輕按，
// 否則視為長按，待放開或取消後結束。
internal suspend fun AwaitPointerEventScope.shutterPress(
    on: State<Boolean>,
    pressed: MutableState<Boolean>,
    tap: State<() -> Unit>,
    holdStart: State<() -> Unit>,
    holdEnd: State<() -> Unit>,
) {
    awaitFirstDown()
    // A disabled shutter returns without touching pressed or any callback.
    if (!on.value) return
    pressed.value = true
    // This is non-null only when the pointer lifts within 320ms.
    val up = withTimeoutOrNull(320) { waitForUpOrCancellation() }
    if (up != null) {
        pressed.value = false
        tap.value.invoke()             // 輕按
    } else {
        holdStart.value.invoke()       // 長按開始
        waitForUpOrCancellation()
        pressed.value = false
        holdEnd.value.invoke()
    }
}
