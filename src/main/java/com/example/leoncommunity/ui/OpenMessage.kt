/*
 * Binds a contact and a hit into a no-argument callback that passes the contact and the hit's id
 * to onOpenMessage.
 */
package com.example.leoncommunity.ui

import com.example.leoncommunity.data.Contact
import com.example.leoncommunity.data.MessageHit

class OpenMessage(val onOpenMessage: (Contact, Long) -> Unit, val contact: Contact, val hit: MessageHit) : () -> Unit {
                override fun invoke() = onOpenMessage(contact, hit.id)
            }
