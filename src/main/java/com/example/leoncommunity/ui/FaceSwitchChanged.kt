/*
 * Passes the switch's new value to FaceFx.setEnabled only when ready is true, and otherwise drops
 * the change.
 */
package com.example.leoncommunity.ui

import android.content.Context
import com.example.leoncommunity.media.FaceFx

// onChange
internal class FaceSwitchChanged(
    private val ready: Boolean,
    private val ctx: Context
) : Function1<Boolean, Unit> {
    override fun invoke(v: Boolean) {
        if (ready) FaceFx.setEnabled(ctx, v)
    }
}
