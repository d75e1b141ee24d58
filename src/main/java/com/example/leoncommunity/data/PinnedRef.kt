/*
 * Pairs a Long id with a text string as an immutable value.
 */
package com.example.leoncommunity.data

data class PinnedRef(val id: Long, val text: String)
