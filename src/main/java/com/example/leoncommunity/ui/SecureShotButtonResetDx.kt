/*
 * Zeroes the shared drag total at each drag start; the start position is ignored.
 */
package com.example.leoncommunity.ui

import androidx.compose.ui.geometry.Offset
import kotlin.jvm.internal.Ref

internal class SecureShotButtonResetDx(private val dx: Ref.FloatRef) : (Offset) -> Unit {
    override fun invoke(it: Offset) {
        dx.element = 0f
    }
}
