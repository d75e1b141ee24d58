/*
 * Click handler that passes its fixed shape string to onShape.
 */
package com.example.leoncommunity.ui

private class ShapeSelected(
    private val onShape: (String) -> Unit,
    private val shape: String,
) : () -> Unit {
    override fun invoke() {
        onShape(shape)
    }
}
