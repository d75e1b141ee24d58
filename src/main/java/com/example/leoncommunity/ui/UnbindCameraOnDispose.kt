/*
 * When disposed, it waits for the camera provider future and unbinds every use case. get() blocks
 * until the provider is ready, and any exception is swallowed.
 */
package com.example.leoncommunity.ui

import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.compose.runtime.DisposableEffectResult
import com.google.common.util.concurrent.ListenableFuture

// onDispose
class UnbindCameraOnDispose(
    private val future: ListenableFuture<ProcessCameraProvider>
) : DisposableEffectResult {
    override fun dispose() {
        try {
            future.get().unbindAll()
        } catch (_: Exception) {
        }
    }
}
