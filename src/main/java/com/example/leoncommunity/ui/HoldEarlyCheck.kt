package com.example.leoncommunity.ui

import androidx.compose.ui.input.pointer.AwaitPointerEventScope

import androidx.compose.foundation.gestures.waitForUpOrCancellation

/** Waits for the pointer to lift: 1 when it goes up, 2 when the gesture is cancelled. */
internal suspend fun AwaitPointerEventScope.holdEarlyCheck(): Int =
    if (waitForUpOrCancellation() == null) 2 else 1
