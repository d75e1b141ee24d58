/*
 * Copies each new TextFieldValue it receives into the shared caption state, so later reads see the
 * latest edit.
 */
package com.example.leoncommunity.ui

import androidx.compose.ui.text.input.TextFieldValue

/* ---- Tab Galleria ----------------------------------------------------- */

internal class CaptionChangeListener(private val cap: CaptionState) : kotlin.jvm.functions.Function1<TextFieldValue, Unit> {
    override fun invoke(it: TextFieldValue) {
        cap.value = it
    }
}
