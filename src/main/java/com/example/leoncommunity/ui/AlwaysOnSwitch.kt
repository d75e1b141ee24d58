/*
 * Draws a KitSwitch from the shared always-on state; each flip goes through AlwaysOnChanged, which
 * updates that state and Push.
 */
package com.example.leoncommunity.ui

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class AlwaysOnSwitch(private val alwaysOn: MutableState<Boolean>, private val ctx: Context) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        KitSwitch(alwaysOn.value, AlwaysOnChanged(ctx, alwaysOn))
    }
}
