/*
 * Callback that opens the stored contact with the same id as the given one, so the list's copy is
 * used when present.
 */
package com.example.leoncommunity

import android.content.Context
import androidx.compose.runtime.MutableState
import com.example.leoncommunity.data.Contact

internal class OpenMatchingContact(
    private val contacts: MutableState<List<Contact>?>,
    private val ctx: Context,
    private val peerProfile: MutableState<Contact?>,
    private val openContact: MutableState<Contact?>,
    private val jumpTo: MutableState<Long?>,
) : (Contact) -> Unit {
    override fun invoke(c: Contact) {
        // Falls back to c itself when contacts is null or lacks this id; with duplicate ids the
        // first in list order wins.
        val match = contacts.value?.firstOrNull { it.id == c.id } ?: c
        open(ctx, peerProfile, openContact, jumpTo, match)
    }
}
