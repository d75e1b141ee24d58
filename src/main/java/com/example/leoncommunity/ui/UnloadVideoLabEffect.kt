/*
 * Unloads VideoLab when the disposable effect that returned this object leaves the composition.
 */
package com.example.leoncommunity.ui

import androidx.compose.runtime.DisposableEffectResult
import com.example.leoncommunity.media.VideoLab

internal class UnloadVideoLabEffect : DisposableEffectResult // unloads VideoLab when disposed
{
    override fun dispose() {
        VideoLab.unload()
    }
}
