package com.example.leoncommunity.ui

// items 的默认 contentType：始终为 null
internal object NullItemMapper : (Any?) -> Nothing? { override fun invoke(o: Any?): Nothing? = null }
