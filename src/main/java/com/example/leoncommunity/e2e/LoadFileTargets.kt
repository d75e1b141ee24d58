/*
 * A suspending pass-through that returns whatever E2e.fileTargets yields for the peer.
 */
package com.example.leoncommunity.e2e

import android.content.Context

internal suspend fun loadFileTargets(ctx: Context, peer: Long) = E2e.fileTargets(ctx, peer)
