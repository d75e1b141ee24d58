/*
 * Callback that stores the given contact in peerProfile, replacing any previous value.
 */
package com.example.leoncommunity

import androidx.compose.runtime.MutableState
import com.example.leoncommunity.data.Contact

internal class SetPeerProfile(
    private val peerProfile: MutableState<Contact?>,
) : (Contact) -> Unit {
    override fun invoke(it: Contact) {
        peerProfile.value = it
    }
}
