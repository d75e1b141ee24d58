package com.example.leoncommunity.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalPlatformTextInputPluginRegistry
import androidx.compose.ui.platform.LocalTextInputService

// Incognito text input: asks the keyboard not to learn from what is
// typed (IME_FLAG_NO_PERSONALIZED_LEARNING). The flag is a request;
// a keyboard may ignore it.

/** Wrap a subtree so its text fields request incognito keyboards. */
@Composable
fun IncognitoKeyboard(content: @Composable () -> Unit) {
    // The adapter is obtained through the registry rather than built here, so recomposition does
    // not create a new one.
    val adapter = LocalPlatformTextInputPluginRegistry.current
        .rememberAdapter(IncognitoTextInput)
    // Text fields in content read LocalTextInputService, so they go through the incognito
    // adapter's service.
    androidx.compose.runtime.CompositionLocalProvider(
        LocalTextInputService provides adapter.service,
        content = content
    )
}
