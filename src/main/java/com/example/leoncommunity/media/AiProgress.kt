package com.example.leoncommunity.media

/**
 * Reports a progress fraction to the on-screen caption.
 */
internal class AiProgress(private val onStage: (String) -> Unit) : (Float) -> Unit {
    override fun invoke(progress: Float) {
        // toInt truncates, so 0.999 shows 99%; 100% appears only at 1.0.
        onStage("Changing the voice (AI) · ${(progress * 100).toInt()}%")
    }
}
