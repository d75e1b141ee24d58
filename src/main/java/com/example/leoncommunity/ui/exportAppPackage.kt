/*
 * Exports an Outgoing.AppPackage's package under the upload cap; other Outgoing kinds fail the
 * cast with ClassCastException.
 */
package com.example.leoncommunity.ui

import android.content.Context
import com.example.leoncommunity.data.Api
import com.example.leoncommunity.media.Apps
import com.example.leoncommunity.media.Picked

internal fun exportAppPackage(ctx: Context, o: Outgoing): Picked =
    Apps.export(ctx, (o as Outgoing.AppPackage).pkg, Api.MAX_UPLOAD_BYTES)
