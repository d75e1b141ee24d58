package com.example.leoncommunity.e2e

/** Maps each item to a `?` placeholder for [Chat.inList]. */
private object InListPlaceholder : (String) -> CharSequence {
    /**
     * The item itself is ignored, so its text never reaches the SQL.
     */
    override fun invoke(it: String): CharSequence = "?"
}
