/*
 * Callback that launches a coroutine in scope to open the drawer, because DrawerState.open
 * suspends and invoke cannot.
 */
package com.example.leoncommunity

import androidx.compose.material3.DrawerState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class OpenDrawerLaunch(
    private val scope: CoroutineScope,
    private val drawerState: DrawerState,
) : () -> Unit {
    override fun invoke() {
        scope.launch { drawerState.open() }
    }
}
