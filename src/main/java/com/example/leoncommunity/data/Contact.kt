/*
 * Holds the data for one contact row in a conversation list: who the contact is, a summary of the
 * latest message, an unread count and per-contact status flags.
 */
package com.example.leoncommunity.data

/**
 * Only the fields up to unread must be passed; every later field has a default. All properties are
 * read-only, so an updated row needs the generated copy.
 */
data class Contact(
    val id: Long,
    val name: String,
    val username: String,
    val avatar: String?,
    val initials: String,
    val color: String,
    val lastBody: String?,
    val lastAt: String?,
    val lastMine: Boolean?,
    val lastKind: String?,
    val lastEnded: Boolean?,
    val lastRoom: String?,
    val unread: Int,
    /** 未読メッセージのプレビュー */
    val unreadPreview: List<Pair<String, String>> = emptyList(),
    val pinned: Boolean = false,
    /** ミュート状態 */
    val muted: Boolean = false,
    /** 相手の とっておき への保存有無 */
    val saved: Boolean = false,
    /** 相手のオンライン状態 */
    val online: Boolean = false,
    /** 相手の最終オンライン時刻 */
    val lastSeen: String? = null,
    /** 最終メッセージの配達/既読状態。
     * lastDelivered=配達済、lastRead=既読済 */
    val lastDelivered: Boolean = false,
    val lastRead: Boolean = false,
    /** 最終メッセージが鍵封筒（秘匿モード）か */
    val lastSealed: Boolean = false,
    /** 最終メッセージが画像のときに表示する画像URL */
    val lastThumb: String? = null,
    /** 最終メッセージへの最新リアクション絵文字 */
    val reaction: String? = null,
)
