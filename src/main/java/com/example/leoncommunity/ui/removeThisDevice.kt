/*
 * Removes the device whose id E2e.deviceId reports for this context, using E2e.removeDevice.
 */
package com.example.leoncommunity.ui

import android.content.Context
import com.example.leoncommunity.e2e.E2e

suspend fun removeThisDevice(ctx: Context) = E2e.removeDevice(ctx, E2e.deviceId(ctx))
