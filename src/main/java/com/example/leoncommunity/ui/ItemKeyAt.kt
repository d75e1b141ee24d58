/*
 * Turns a per-contact key function into a key lookup by list index.
 */
package com.example.leoncommunity.ui

import com.example.leoncommunity.data.Contact

class ItemKeyAt(val key: (Contact) -> Any, val contacts: List<Contact>) : (Int) -> Any {
            override fun invoke(i: Int): Any = key(contacts[i])
        }
