/*
 * Callback for a picked contact: it passes that contact, the stored context and the three shared
 * states to open, with no jump time.
 */
package com.example.leoncommunity

import android.content.Context
import androidx.compose.runtime.MutableState
import com.example.leoncommunity.data.Contact

internal class OpenContactPicked(
    private val ctx: Context,
    private val peerProfile: MutableState<Contact?>,
    private val openContact: MutableState<Contact?>,
    private val jumpTo: MutableState<Long?>,
) : (Contact) -> Unit {
    override fun invoke(it: Contact) {
        open(ctx, peerProfile, openContact, jumpTo, it)
    }
}
