package com.example.leoncommunity.data

/** One emoji on a message, how many reacted with it, and whether one of them is me. */
data class Reaction(val emoji: String, val count: Int, val mine: Boolean)
