package com.example.leoncommunity.e2e

import com.example.leoncommunity.data.Message

/** Orders messages by ascending id. */
private object MessageIdComparator : Comparator<Message> {
    /**
     * compareValues avoids the overflow that subtracting ids could cause.
     */
    override fun compare(a: Message, b: Message): Int = compareValues(a.id, b.id)
}
