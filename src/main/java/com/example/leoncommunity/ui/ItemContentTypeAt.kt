/*
 * Turns a per-contact content-type function into a lookup by list index.
 */
package com.example.leoncommunity.ui

import com.example.leoncommunity.data.Contact

class ItemContentTypeAt(val contentType: (Contact) -> Any?, val contacts: List<Contact>) : (Int) -> Any? {
            override fun invoke(i: Int): Any? = contentType(contacts[i])
        }
