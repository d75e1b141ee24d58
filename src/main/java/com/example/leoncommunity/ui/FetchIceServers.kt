/*
 * A private one-line wrapper returning the ICE server list from Api.iceServers.
 */
package com.example.leoncommunity.ui

import android.content.Context

import com.example.leoncommunity.data.Api
import com.example.leoncommunity.data.IceServer

private suspend fun fetchIceServers(ctx: Context): List<IceServer> = Api.iceServers(ctx)
