package com.example.leoncommunity.data

/** The signed-in user's profile (GET /community/profile → user). */
data class Profile(
    val id: Long,
    val name: String,
    val email: String,
    val username: String,
    val bio: String?,
    val avatar: String?,
)
