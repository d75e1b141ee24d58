/*
 * Sorts contacts pinned first, then by larger lastAt strings, by comparing strings that start with
 * the pinned flag.
 */
package com.example.leoncommunity.e2e

import com.example.leoncommunity.data.Contact

internal class ContactRecencyComparator : Comparator<Contact> {
    override fun compare(o1: Contact, o2: Contact): Int {
        val a = (if (o2.pinned) "1" else "0") + (o2.lastAt ?: "")
        val b = (if (o1.pinned) "1" else "0") + (o1.lastAt ?: "")
        // Swapping o1 and o2 makes the order descending, so "1…" sorts before "0…". A null lastAt
        // gives just "1" or "0", which sorts after any contact in the same group that has a
        // lastAt.
        return compareValues(a, b)
    }
}
