/*
 * Bridges a TextureView to VoicePlayer: once the texture exists it center-crops the view, wraps
 * the texture in a Surface and registers it under owner with a priority. Size changes only
 * recompute the crop, and destruction detaches the owner before releasing the stored Surface.
 */
package com.example.leoncommunity.ui

import android.graphics.SurfaceTexture
import android.view.Surface
import android.view.TextureView
import com.example.leoncommunity.media.VoicePlayer

private class VideoSurfaceListener(
    private val view: TextureView,
    private val videoW: Int,
    private val videoH: Int,
    private val owner: Any,
    private val priority: Int,
) : TextureView.SurfaceTextureListener {
    var surface: Surface? = null

    override fun onSurfaceTextureAvailable(st: SurfaceTexture, w: Int, h: Int) {
        // Constructor sizes win when positive; otherwise the player's current video size is used.
        val localVideoW = if (videoW > 0) videoW else VoicePlayer.videoW
        val localVideoH = if (videoH > 0) videoH else VoicePlayer.videoH
        applyCenterCrop(view, w, h, localVideoW, localVideoH)
        val surface = Surface(st)
        VoicePlayer.attachSurface(owner, surface, priority)
        this.surface = surface
    }

    override fun onSurfaceTextureSizeChanged(st: SurfaceTexture, w: Int, h: Int) {
        val localVideoW = if (videoW > 0) videoW else VoicePlayer.videoW
        val localVideoH = if (videoH > 0) videoH else VoicePlayer.videoH
        applyCenterCrop(view, w, h, localVideoW, localVideoH)
    }

    override fun onSurfaceTextureDestroyed(st: SurfaceTexture): Boolean {
        VoicePlayer.detachSurface(owner)
        surface?.release()
        surface = null
        // Returning true lets TextureView release the SurfaceTexture itself.
        return true
    }

    override fun onSurfaceTextureUpdated(st: SurfaceTexture) {}
}
