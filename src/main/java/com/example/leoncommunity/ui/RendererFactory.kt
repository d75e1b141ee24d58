/*
 * View factory that ignores its Context and returns the TextureViewRenderer it was given, so every
 * call yields the same instance.
 */
package com.example.leoncommunity.ui

import android.content.Context
import com.example.leoncommunity.call.TextureViewRenderer

private class RendererFactory(private val localRenderer: TextureViewRenderer) : (Context) -> TextureViewRenderer {
    override fun invoke(unused: Context): TextureViewRenderer {
        return localRenderer
    }
}
