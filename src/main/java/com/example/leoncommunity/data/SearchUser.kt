package com.example.leoncommunity.data

/** One hit of the user search (GET /community/users?q=). */
data class SearchUser(
    val id: Long,
    val name: String,
    val username: String,
    val avatar: String?,
    val initials: String,
    val color: String,
)
