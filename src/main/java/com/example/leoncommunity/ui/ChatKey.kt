/*
 * Maps a contact to the key "c" plus its id, e.g. "c42".
 */
package com.example.leoncommunity.ui

import com.example.leoncommunity.data.Contact

object ChatKey : (Contact) -> String {
        override fun invoke(c: Contact) = "c${c.id}"
    }
