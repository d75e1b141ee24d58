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
    // Visibility is fixed true because the enclosing animated-visibility scope shows and hides it;
    // end padding is 136dp against 16dp at the start.
    CallLinkPanel(
        state = state,
        video = video,
        visible = true,
        modifier = Modifier.padding(start = 16.dp, top = 16.dp, end = 136.dp),
    )
}
