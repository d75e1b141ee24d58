/*
 * A click handler that closes the drawer and raises the flag that shows the residue window.
 */
package com.example.leoncommunity

import androidx.compose.material3.DrawerState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Открыть окно остатка. */
internal class OpenResidue(
    private val scope: CoroutineScope,
    private val drawerState: DrawerState,
    private val showResidue: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        // The close is launched without waiting, so the flag is set at once.
        scope.launch { drawerState.close() }
        showResidue.value = true
    }
}
