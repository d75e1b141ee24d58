/*
 * Scales progress into the first 4% of the overall bar, so f = 1 reports 0.04.
 */
package com.example.leoncommunity.e2e

internal class FingerprintProgress(private val onProgress: (Float) -> Unit) : (Float) -> Unit {

    override fun invoke(f: Float) { onProgress(f * 0.04f) }
}
