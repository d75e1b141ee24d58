/*
 * Acts as a singleton disposable-effect body that returns a new UnloadVideoLabEffect on each call,
 * so VideoLab is unloaded when that effect is disposed.
 */
package com.example.leoncommunity.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope

internal object UnloadVideoLabScope : Function1<DisposableEffectScope, DisposableEffectResult> {
    override fun invoke(scope: DisposableEffectScope): DisposableEffectResult {
        return UnloadVideoLabEffect()
    }
}
