/*
 * A no-argument callback that empties peerProfile by setting it to null.
 */
package com.example.leoncommunity

import androidx.compose.runtime.MutableState
import com.example.leoncommunity.data.Contact

internal class ClearPeerProfile(
    private val peerProfile: MutableState<Contact?>,
) : () -> Unit {
    override fun invoke() {
        peerProfile.value = null
    }
}
