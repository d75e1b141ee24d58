/*
 * Drag-end callback that persists SecureShot.y by calling SecureShot.saveY with ctx.
 */
package com.example.leoncommunity.ui

import android.content.Context

internal class SaveYOnDragEnd(
    private val ctx: Context,
) : () -> Unit {
    override fun invoke() = SecureShot.saveY(ctx)
}
