/*
 * Callback that opens a contact at a given time, passing it, the jump value, the stored context
 * and the three shared states to open.
 */
package com.example.leoncommunity

import android.content.Context
import androidx.compose.runtime.MutableState
import com.example.leoncommunity.data.Contact

internal class OpenWithJump(
    private val ctx: Context,
    private val peerProfile: MutableState<Contact?>,
    private val openContact: MutableState<Contact?>,
    private val jumpTo: MutableState<Long?>,
) : (Contact, Long) -> Unit {
    override fun invoke(c: Contact, jump: Long) {
        open(ctx, peerProfile, openContact, jumpTo, c, jump)
    }
}
