/*
 * Empty no-argument callback; invoking it has no effect at all.
 */
package com.example.leoncommunity.ui

internal object PreviewNoOp : () -> Unit {
    override fun invoke() {}
}
