/*
 * Inverts the shared always-on state, then sends the new value to Push.setAlwaysOn, because the
 * state is written before it is read back.
 */
package com.example.leoncommunity.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.example.leoncommunity.live.Push

internal class AlwaysOnToggle(private val ctx: Context, private val alwaysOn: MutableState<Boolean>) : () -> Unit {
    override fun invoke() { alwaysOn.value = !alwaysOn.value; Push.setAlwaysOn(ctx, alwaysOn.value) }
}
