/*
 * Turns a per-hit key function into a key lookup by list index.
 */
package com.example.leoncommunity.ui

import com.example.leoncommunity.data.MessageHit

class ItemKeyAt2(val key: (MessageHit) -> Any, val items: List<MessageHit>) : (Int) -> Any {
            override fun invoke(i: Int): Any = key(items[i])
        }
