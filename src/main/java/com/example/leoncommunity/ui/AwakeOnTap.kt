/*
 * Each tap sets SecureShot to not collapsed through setCollapsed and increments awakeState, the
 * same effect a long enough leftward swipe has in secureShotSwipe.
 */
package com.example.leoncommunity.ui

import android.content.Context

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.input.pointer.PointerInputScope

internal suspend fun PointerInputScope.secureShotTap(ctx: Context, awakeState: MutableIntState) {
    detectTapGestures(onTap = {
        SecureShot.setCollapsed(ctx, false)
        awakeState.intValue = awakeState.intValue + 1
    })
}
