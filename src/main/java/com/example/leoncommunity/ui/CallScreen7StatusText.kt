/*
 * Small white status label whose text statusLabel derives from the current call state. Because the
 * composable reads the state's value, the label recomposes whenever a new call state is written,
 * with 12dp of horizontal and 6dp of vertical padding around 12sp text.
 */
package com.example.leoncommunity.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.leoncommunity.call.CallUiState

@Composable
private fun CallScreen7StatusText(uiDelegate: MutableState<CallUiState>) {
    Text(
        text = statusLabel(uiDelegate.value),
        modifier = Modifier.padding(horizontal = 12.dp, vertical = 6.dp),
        color = Color.White,
        fontSize = 12.sp,
    )
}
