/*
 * Callback that always clears peerProfile and then opens contact p only when no contact with p's
 * id is open.
 */
package com.example.leoncommunity

import android.content.Context
import androidx.compose.runtime.MutableState
import com.example.leoncommunity.data.Contact

internal class OpenIfNotCurrent(
    private val p: Contact,
    private val peerProfile: MutableState<Contact?>,
    private val openContact: MutableState<Contact?>,
    private val ctx: Context,
    private val jumpTo: MutableState<Long?>,
) : () -> Unit {
    override fun invoke() {
        peerProfile.value = null
        // A null openContact yields null, which never equals p.id, so p is opened.
        if (!(openContact.value?.id == p.id)) {
            open(ctx, peerProfile, openContact, jumpTo, p)
        }
    }
}
