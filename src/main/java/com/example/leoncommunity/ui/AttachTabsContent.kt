/*
 * Draws the attach sheet's bottom tab row and keeps the selected tab in the shared MutableState
 * passed in by the caller. Each tab writes its own fixed key string into that state, and its
 * highlight comes from comparing the state to the same key, so any code reading the state sees the
 * switch. HoloCast appears only when pickers supplies a screen-cast action, and clicking it closes
 * the sheet before starting that action.
 */
package com.example.leoncommunity.ui

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.InsertDriveFile
import androidx.compose.material.icons.filled.LocationOn
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Photo
import androidx.compose.material.icons.rounded.Cast
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.example.leoncommunity.ui.theme.surface

/**
 * Bottom row of the attach sheet: one tab per attachment kind, plus HoloCast
 * when a screen-cast picker is available.
 */
internal class AttachTabsContent(
    private val tab: MutableState<String>,
    private val pickers: AttachPickers,
    private val onDismiss: () -> Unit,
) {
    @Composable
    operator fun invoke(animatedVisibilityScope: AnimatedVisibilityScope) {
        Row(
            modifier = Modifier.fillMaxWidth().background(surface).navigationBarsPadding().padding(vertical = 8.dp),
            horizontalArrangement = Arrangement.SpaceEvenly,
            verticalAlignment = Alignment.Top
        ) {
            // Key and comparison must match exactly: if tab.value is "file", only the File tab is
            // drawn selected, and a value matching no key leaves every tab unselected.
            AttachTab(
                icon = Icons.Filled.Photo, label = "Gallery",
                color = Color(0xFF3B82F6), selected = tab.value == "gallery",
                onClick = { tab.value = "gallery" }
            )
            AttachTab(
                icon = Icons.Filled.InsertDriveFile, label = "File",
                color = Color(0xFF06B6D4), selected = tab.value == "file",
                onClick = { tab.value = "file" }
            )
            AttachTab(
                icon = Icons.Filled.LocationOn, label = "Location",
                color = Color(0xFF22C55E), selected = tab.value == "location",
                onClick = { tab.value = "location" }
            )
            // remember(tab) keeps the same SelectContactTab instance across recompositions while
            // the same state object is passed, so onClick keeps its identity.
            AttachTab(
                icon = Icons.Filled.Person, label = "Contact",
                color = Color(0xFFF59E0B), selected = tab.value == "contact",
                onClick = remember(tab) { SelectContactTab(tab) }
            )
            // Copying the property into a local lets Kotlin smart-cast it to non-null inside the
            // if.
            val screenCam = pickers.screenCam
            if (screenCam != null) {
                // Never shown selected, because clicking starts an action instead of writing the
                // tab state.
                AttachTab(
                    icon = Icons.Rounded.Cast, label = "HoloCast",
                    color = Color(0xFFF43F5E), selected = false,
                    onClick = remember(onDismiss, screenCam) { DismissThenStart(onDismiss, screenCam) }
                )
            }
        }
    }
}
