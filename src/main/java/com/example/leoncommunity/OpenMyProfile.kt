/*
 * A click handler that closes the drawer and sets the state flag that shows the user's own
 * profile.
 */
package com.example.leoncommunity

import androidx.compose.material3.DrawerState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Открыть свой профиль. */
internal class OpenMyProfile(
    private val scope: CoroutineScope,
    private val drawerState: DrawerState,
    private val showMyProfile: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        // The close is launched without waiting, so the flag below is set in the same call.
        scope.launch { drawerState.close() }
        showMyProfile.value = true
    }
}
