/*
 * Delegates to E2e.codeChanged for the given peer id and returns its Boolean result.
 */
package com.example.leoncommunity.ui

import android.content.Context
import com.example.leoncommunity.e2e.E2e

suspend fun checkCodeChanged(ctx: Context, peer: Long): Boolean =
    E2e.codeChanged(ctx, peer)
