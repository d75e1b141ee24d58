/*
 * Forwards the blob id, together with the context, straight to E2e.releaseBlob.
 */
package com.example.leoncommunity.e2e

import android.content.Context

internal fun releaseBlob(ctx: Context, id: String) {
    E2e.releaseBlob(ctx, id)
}
