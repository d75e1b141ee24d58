/*
 * Builds a Contact from a tapped user's six profile fields and opens its chat. Every other field
 * is left null and the last one is set to 0.
 */
package com.example.leoncommunity.ui

import com.example.leoncommunity.data.Contact

internal class OpenContact(private val onOpenChat: (Contact) -> Unit) :
    (Long, String, String, String?, String, String) -> Unit {
    override fun invoke(id: Long, name: String, username: String, avatar: String?, initials: String, color: String) {
        onOpenChat(Contact(id, name, username, avatar, initials, color, null, null, null, null, null, null, 0))
    }
}
