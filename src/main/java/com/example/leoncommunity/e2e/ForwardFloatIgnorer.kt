package com.example.leoncommunity.e2e

/** Ignores the reported float value. */
private object ForwardFloatIgnorer : (Float) -> Unit {
    /**
     * Discards every value it receives, so calling it has no effect.
     */
    override fun invoke(f: Float) {}
}
