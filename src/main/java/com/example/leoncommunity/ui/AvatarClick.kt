package com.example.leoncommunity.ui

import androidx.compose.runtime.MutableState
import com.example.leoncommunity.data.Profile

/** Tap behaviour: view the profile photo if set, otherwise open the chooser. */
internal class AvatarClick(
    private val profile: Profile,
    private val choose: () -> Unit,
    private val viewPhotoState: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // A null avatar means there is no photo to view, so the tap opens the chooser.
        if (profile.avatar != null) viewPhotoState.value = true else choose()
    }
}
