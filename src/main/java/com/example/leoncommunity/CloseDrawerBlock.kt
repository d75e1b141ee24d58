/*
 * Wraps closing the navigation drawer as a suspend function value that takes a coroutine scope.
 */
package com.example.leoncommunity

import androidx.compose.material3.DrawerState
import kotlinx.coroutines.CoroutineScope

/** Suspend-блок: закрыть левое меню. */
internal class CloseDrawerBlock(
    private val drawerState: DrawerState
) : suspend (CoroutineScope) -> Unit {
    /**
     * close() suspends until the drawer has finished closing.
     */
    override suspend fun invoke(scope: CoroutineScope) { drawerState.close() }
}
