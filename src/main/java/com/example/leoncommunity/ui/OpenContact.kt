package com.example.leoncommunity.ui

import com.example.leoncommunity.data.Contact

internal class OpenContact(private val onOpenChat: (Contact) -> Unit) :
    (Long, String, String, String?, String, String) -> Unit {
    override fun invoke(id: Long, name: String, user: String, s: String?, init: String, color: String) {
        // Arguments go to Contact in positional order, so both orders must match.
        onOpenChat(Contact(id, name, user, s, init, color, null, null, null, null, null, null, 0))
    }
}
