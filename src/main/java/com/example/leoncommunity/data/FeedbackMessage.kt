package com.example.leoncommunity.data

/** One message of a feedback thread. */
data class FeedbackMessage(
    val from: String,
    val mine: Boolean,
    val admin: Boolean,
    val avatar: String?,
    val body: String,
    val image: String?,
    val at: String,
    val images: List<String>,
)
