package com.example.leoncommunity.media

/** Constant unit factor. */
internal object PsolaUnitFactor : () -> Float {
    /**
     * Always returns 1, so scaling by it leaves values unchanged.
     */
    override fun invoke(): Float = 1f
}
