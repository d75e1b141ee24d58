/*
 * Draws the content of a send button: a small send icon, an 8dp gap, then text. The text reads the
 * shared picked list, so the label changes whenever the selection changes.
 */
package com.example.leoncommunity.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Send
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class ForwardPickerButtonLabel(
    private val picked: MutableState<List<Long>>,
) {
    @Composable
    operator fun invoke(buttonScope: RowScope) {
        Icon(
            Icons.Filled.Send,
            null,
            Modifier.size(18.dp)
        )
        Spacer(Modifier.width(8.dp))
        // The count appears only when more than one chat is picked. With 3 ids it reads "Send to 3
        // chats"; with 0 or 1 it reads just "Send".
        Text(
            if (picked.value.size > 1) "Send to ${picked.value.size} chats" else "Send",
        )
    }
}
