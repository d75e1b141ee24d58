package com.example.leoncommunity.call

/** Link/transport stats. */
data class LinkInfo(
    val relayed: Boolean, val protocol: String, val rttMs: Int?,
    val inKbps: Int?, val outKbps: Int?, val video: String?, val lossPct: Double?, val cipher: String?,
)
