package com.example.leoncommunity.data

/** The message a reply points at: its id (0 when it is not here), a one-line [text], and
 *  whether [text] is a quoted part ([quote]) rather than the whole message. */
data class ReplyRef(
    val id: Long,
    val mine: Boolean,
    val text: String,
    val quote: Boolean,
    val kind: String = "text",
    val media: String? = null,
)
