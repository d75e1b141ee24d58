/*
 * Returns the same prebuilt SurfaceViewRenderer on every call and ignores the Context it is given.
 */
package com.example.leoncommunity.ui

import android.content.Context
import org.webrtc.SurfaceViewRenderer

class RemoteRendererFactory(
    private val renderer: SurfaceViewRenderer,
) : (Context) -> SurfaceViewRenderer {
    override fun invoke(context: Context): SurfaceViewRenderer = renderer
}
