/*
 * Builds the settings row that turns face disguise on or off for video messages, as the content of
 * a column. Its subtitle, row click and trailing switch all depend on ready. The row click goes to
 * ToggleFaceDisguise and the switch goes through FaceSwitchContent, so both change the same FaceFx
 * setting with the same context. When ready is false, the row gets no click handler and shows a
 * prompt to download the models.
 */
package com.example.leoncommunity.ui

import android.content.Context
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Face
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.runtime.internal.composableLambda
import kotlin.jvm.functions.Function3

// content
internal class FaceDisguiseRowContent(
    private val ready: Boolean,
    private val ctx: Context
) : Function3<ColumnScope, Composer, Int, Unit> {
    /**
     * When this call is not skipped, the row is composed straight into the caller's composer, with
     * changed flag 0.
     */
    override fun invoke(scope: ColumnScope, composer: Composer, changed: Int) {
            // skip recomposition when the inputs are unchanged
            if ((changed and 0x51) == 16 && composer.skipping) {
                composer.skipToGroupEnd()
            } else {
                // Start and end are both guarded by isTraceInProgress, so a trace section is
                // opened and closed only together.
                if (isTraceInProgress()) {
                    traceEventStart(-783491501, changed, -1, "com.example.leoncommunity.ui.FaceDisguisePage.<anonymous>.<anonymous>.<anonymous> (FaceDisguisePage.kt:91)")
                }
                (@Composable { ListRow(
                    icon = Icons.Filled.Face,
                    tint = Accent.green,
                    title = "Disguise my face in video messages",
                    subtitle = if (ready) "Every round video you record is sent with the made-up face." else "Download the face models first.",
                    onClick = if (ready) ToggleFaceDisguise(
                        ctx = ctx
                    ) else null,
                    trailing = composableLambda(composer, 1349075337, true, FaceSwitchContent(
                        ready = ready,
                        ctx = ctx
                    )) as @Composable () -> Unit,
                ) } as Function2<Composer, Int, Unit>)(composer, 0)
                if (isTraceInProgress()) {
                    traceEventEnd()
                }
            }
    }
}
