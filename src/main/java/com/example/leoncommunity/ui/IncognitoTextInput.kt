/*
 * Supplies a text input plugin whose adapter hands every call to the stock Android adapter and
 * adds IME_FLAG_NO_PERSONALIZED_LEARNING to each EditorInfo it fills. IncognitoKeyboard obtains
 * this adapter and provides its service to a subtree.
 */
package com.example.leoncommunity.ui

import android.view.inputmethod.EditorInfo
import androidx.compose.ui.text.input.AndroidTextInputServicePlugin
import androidx.compose.ui.text.input.PlatformTextInput
import androidx.compose.ui.text.input.PlatformTextInputAdapter
import androidx.compose.ui.text.input.PlatformTextInputPlugin
import androidx.compose.ui.text.input.TextInputService

/** Wraps the stock Android text input plugin and adds
 *  IME_FLAG_NO_PERSONALIZED_LEARNING to every input connection. */
internal object IncognitoTextInput :
    PlatformTextInputPlugin<IncognitoTextInput.Adapter> {
    class Adapter(
        private val inner: AndroidTextInputServicePlugin.Adapter
    ) : PlatformTextInputAdapter {
        /**
         * The inner service is exposed so IncognitoKeyboard can provide it as
         * LocalTextInputService.
         */
        val service: TextInputService get() = inner.service
        override fun createInputConnection(
            outAttrs: android.view.inputmethod.EditorInfo
        ): android.view.inputmethod.InputConnection? {
            val connection = inner.createInputConnection(outAttrs)
            // The flag is ORed in after the inner call, so it is added on top of the options the
            // inner adapter set, and those options are kept.
            outAttrs.imeOptions =
                outAttrs.imeOptions or EditorInfo.IME_FLAG_NO_PERSONALIZED_LEARNING
            return connection
        }
        /**
         * Disposal is forwarded so the wrapped adapter is released too.
         */
        override fun onDisposed() = inner.onDisposed()
    }
    override fun createAdapter(
        platformTextInput: PlatformTextInput,
        view: android.view.View
    ): Adapter =
        Adapter(
            AndroidTextInputServicePlugin.createAdapter(platformTextInput, view)
        )
}
