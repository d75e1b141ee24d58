/*
 * A click handler that closes the drawer and sets the flag that shows the settings screen.
 */
package com.example.leoncommunity

import androidx.compose.material3.DrawerState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Открыть настройки. */
internal class OpenSettings(
    private val scope: CoroutineScope,
    private val drawerState: DrawerState,
    private val showSettings: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        // The drawer closes in its own coroutine while settings open at once.
        scope.launch { drawerState.close() }
        showSettings.value = true
    }
}
