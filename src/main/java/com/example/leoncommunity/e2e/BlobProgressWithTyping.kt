/*
 * Rescales a blob's progress into the last 96% of the overall bar and sends a typing signal on
 * every update.
 */
package com.example.leoncommunity.e2e

import android.content.Context

import com.example.leoncommunity.live.Typing

internal class BlobProgressWithTyping(
    private val onProgress: (Float) -> Unit,
    private val ctx: Context,
    private val peer: Long,
    private val kind: String
) : (Float) -> Unit {

    /**
     * Example: f = 0.5 reports 0.04 + 0.48 = 0.52, and f = 0 reports 0.04, which is exactly where
     * FingerprintProgress stops.
     */
    override fun invoke(f: Float) { onProgress(0.04f + f * 0.96f); Typing.send(ctx, peer, kind) }
}
