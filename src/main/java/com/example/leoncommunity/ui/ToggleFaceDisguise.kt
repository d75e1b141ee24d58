/*
 * Flips face disguise by writing the opposite of FaceFx.enabled back through setEnabled.
 */
package com.example.leoncommunity.ui

import android.content.Context
import com.example.leoncommunity.media.FaceFx

// onClick
internal class ToggleFaceDisguise(
    private val ctx: Context
) : Function0<Unit> {
    override fun invoke() {
        FaceFx.setEnabled(ctx, !FaceFx.enabled)
    }
}
