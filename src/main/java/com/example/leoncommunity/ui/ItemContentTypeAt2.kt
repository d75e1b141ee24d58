/*
 * Turns a per-hit content-type function into a lookup by index into the MessageHit list.
 */
package com.example.leoncommunity.ui

import com.example.leoncommunity.data.MessageHit

class ItemContentTypeAt2(val contentType: (MessageHit) -> Any?, val items: List<MessageHit>) : (Int) -> Any? {
            override fun invoke(i: Int): Any? = contentType(items[i])
        }
