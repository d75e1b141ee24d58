/*
 * Suspends on E2e.myLinkCode and returns whatever it yields, with the type inferred from it.
 */
package com.example.leoncommunity.ui

import android.content.Context
import com.example.leoncommunity.e2e.E2e

suspend fun fetchLinkCode(ctx: Context) = E2e.myLinkCode(ctx)
