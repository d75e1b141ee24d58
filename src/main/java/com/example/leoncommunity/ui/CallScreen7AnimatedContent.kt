package com.example.leoncommunity.ui

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.example.leoncommunity.call.CallUiState

@Composable
private fun AnimatedVisibilityScope.CallScreen7AnimatedContent(video: Boolean, uiDelegate: MutableState<CallUiState>) {
    // The delegated read makes this content recompose whenever the shared call state changes.
    val state by uiDelegate
    // The enclosing animated-visibility scope shows and hides it; the panel sits over the video.
    // End padding is 136dp against 16dp at the start.
    CallLinkPanel(
        ui = state,
        video = video,
        overVideo = true,
        modifier = Modifier.padding(start = 16.dp, top = 16.dp, end = 136.dp),
    )
}
