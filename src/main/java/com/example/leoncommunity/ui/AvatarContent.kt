/*
 * Draws the avatar with the big image URL, a rectangular shape and the box's full available width
 * as its size, using a fixed colour and no initials.
 */
package com.example.leoncommunity.ui

import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.RectangleShape
import com.example.leoncommunity.data.Profile

/** Full-size avatar filling the width of the surrounding box. */
@Composable
private fun BoxWithConstraintsScope.AvatarContent(
    big: String,
    profileState: MutableState<Profile?>,
) {
    // A null profile yields an empty name.
    val p = profileState.value
    Avatar(
        name = p?.name.orEmpty(),
        initials = "",
        colorHex = "#10b981",
        url = big,
        size = maxWidth,
        shape = RectangleShape,
    )
}
