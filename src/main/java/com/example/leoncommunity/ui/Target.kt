/*
 * Immutable record of a target: id, labels, optional avatar, color string and saved flag.
 */
package com.example.leoncommunity.ui

data class Target(
    val id: Long,
    val name: String,
    val sub: String,
    val avatar: String?,
    val initials: String,
    val color: String,
    val saved: Boolean
)
