package com.example.leoncommunity.media

/** Stage callback that ignores every stage message. */
internal object ApplyToNoopStage : (String) -> Unit {
    /**
     * Discards the message; nothing is shown or logged for any stage.
     */
    override fun invoke(it: String) = Unit
}
