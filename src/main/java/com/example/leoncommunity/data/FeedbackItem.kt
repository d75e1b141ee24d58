/*
 * Holds one feedback entry with its status, preview, read flag and message thread.
 */
package com.example.leoncommunity.data

/**
 * When omitted, editable and edited are false and body is empty.
 */
data class FeedbackItem(
    val id: Long,
    val kind: String,
    val subject: String,
    val status: String,
    val created: String,
    val preview: String,
    val unread: Boolean,
    val messages: List<FeedbackMessage>,
    /** 編集可能か */
    val editable: Boolean = false,
    /** 編集済みか */
    val edited: Boolean = false,
    /** 連絡本文 */
    val body: String = "",
)
