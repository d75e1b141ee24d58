/*
 * Keys a message hit as "m" plus its id, so it differs from "c" contact keys.
 */
package com.example.leoncommunity.ui

import com.example.leoncommunity.data.MessageHit

object MessageKey : (MessageHit) -> String {
        override fun invoke(m: MessageHit) = "m${m.id}"
    }
