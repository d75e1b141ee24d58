/*
 * Stores a switch's new value in the shared always-on state, then passes that same value to
 * Push.setAlwaysOn.
 */
package com.example.leoncommunity.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.example.leoncommunity.live.Push

internal class AlwaysOnChanged(private val ctx: Context, private val alwaysOn: MutableState<Boolean>) : (Boolean) -> Unit {
    override fun invoke(value: Boolean) { alwaysOn.value = value; Push.setAlwaysOn(ctx, value) }
}
