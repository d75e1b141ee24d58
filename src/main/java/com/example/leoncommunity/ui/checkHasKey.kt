/*
 * Suspends on E2e.accountHasKey for this context and returns its answer unchanged.
 */
package com.example.leoncommunity.ui

import android.content.Context
import com.example.leoncommunity.e2e.E2e

suspend fun checkHasKey(ctx: Context): Boolean = E2e.accountHasKey(ctx)
