/*
 * A click handler that closes the drawer and raises the flag that shows the feedback window.
 */
package com.example.leoncommunity

import androidx.compose.material3.DrawerState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Открыть окно отзыва. */
internal class OpenFeedback(
    private val scope: CoroutineScope,
    private val drawerState: DrawerState,
    private val showFeedback: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        // The close runs in a separate coroutine, so this returns without waiting for the
        // animation.
        scope.launch { drawerState.close() }
        showFeedback.value = true
    }
}
