/*
 * Draws the trailing switch of the face disguise row and sends its changes through
 * FaceSwitchChanged. The switch shows as checked only when FaceFx.enabled is set and ready is
 * true. If ready is false, the switch reads off even while the setting is on, and any toggle is
 * ignored.
 */
package com.example.leoncommunity.ui

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import com.example.leoncommunity.media.FaceFx
import kotlin.jvm.functions.Function2

// content
internal class FaceSwitchContent(
    private val ready: Boolean,
    private val ctx: Context
) : Function2<Composer, Int, Unit> {
    /**
     * It takes no ColumnScope because it fills the row's no-argument trailing slot, so only
     * composer and changed arrive.
     */
    override fun invoke(composer: Composer, changed: Int) {
            // skip recomposition when the inputs are unchanged
            if ((changed and 0xb) == 2 && composer.skipping) {
                composer.skipToGroupEnd()
            } else {
                // The trace start and trace end share the same guard, so a section is never left
                // open.
                if (isTraceInProgress()) {
                    traceEventStart(1349075337, changed, -1, "com.example.leoncommunity.ui.FaceDisguisePage.<anonymous>.<anonymous>.<anonymous>.<anonymous> (FaceDisguisePage.kt:94)")
                }
                (@Composable { KitSwitch(
                    checked = FaceFx.enabled && ready,
                    onChange = FaceSwitchChanged(
                        ready = ready,
                        ctx = ctx
                    ),
                ) } as Function2<Composer, Int, Unit>)(composer, 0)
                if (isTraceInProgress()) {
                    traceEventEnd()
                }
            }
    }
}
