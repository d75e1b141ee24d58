/*
 * Round refresh icon button for a row; tapping it increments the shared refresh counter.
 */
package com.example.leoncommunity.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

@Composable
fun RowScope.ServerResidueRefreshButton(refresh: MutableState<Int>) {
    val refreshIcon = Icons.Filled.Refresh
    // Keying on refresh reuses one action object across recompositions and creates a new one only
    // when a different state object is passed.
    val onClick = remember(refresh) { ServerResidueRefreshAction(refresh) }
    RoundIconButton(icon = refreshIcon, contentDescription = "Check again", onClick = onClick)
}
