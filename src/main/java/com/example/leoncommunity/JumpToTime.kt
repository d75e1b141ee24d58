/*
 * Callback taking a timestamp: it always clears peerProfile, then opens contact p at that time, or
 * only sets jumpTo if p is already open.
 */
package com.example.leoncommunity

import android.content.Context
import androidx.compose.runtime.MutableState
import com.example.leoncommunity.data.Contact

internal class JumpToTime(
    private val p: Contact,
    private val peerProfile: MutableState<Contact?>,
    private val openContact: MutableState<Contact?>,
    private val ctx: Context,
    private val jumpTo: MutableState<Long?>,
) : (Long) -> Unit {
    override fun invoke(ts: Long) {
        peerProfile.value = null
        // Compares by id, so any Contact with p's id counts as open; a null openContact never
        // does.
        if (!(openContact.value?.id == p.id)) {
            open(ctx, peerProfile, openContact, jumpTo, p, ts)
        } else {
            jumpTo.value = ts
        }
    }
}
