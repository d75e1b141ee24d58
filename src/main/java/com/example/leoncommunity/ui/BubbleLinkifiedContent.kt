package com.example.leoncommunity.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.sp

import com.example.leoncommunity.data.Message
import com.example.leoncommunity.ui.theme.emerald
import com.example.leoncommunity.ui.theme.mineText

/** The message body text (linkified, in-text search highlight). */
@Composable
internal fun BubbleLinkifiedContent(
    body: String,
    fg: Color,
    message: Message,
    onTap: () -> Unit,
    onLong: () -> Unit,
    searchTerm: String?,
) {
    // Link colour depends on which side the bubble is on.
    val linkColor = if (message.mine) mineText else emerald
    // Arguments are passed by position, so their order must match LinkifiedText's parameters. Body
    // text is always 15sp, whatever the caller's context.
    LinkifiedText(
        body,
        fg,
        linkColor,
        15.sp,
        onTap,
        onLong,
        searchTerm,
    )
}
