package com.example.leoncommunity.call

/** A single chat line shown in a call. */
data class ChatLine(val id: String, val mine: Boolean, val name: String, val text: String, val at: Long, val status: String = "")
