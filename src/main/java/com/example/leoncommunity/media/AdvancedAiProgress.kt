package com.example.leoncommunity.media

/** Reports the Advanced AI voice change progress fraction as a stage message. */
internal class AdvancedAiProgress(
    private val onStage: (String) -> Unit,
) : (Float) -> Unit {
    override fun invoke(progress: Float) {
        // toInt truncates, so 0.999 shows 99%; 100% appears only at 1.0.
        onStage("Changing the voice (Advanced AI) · ${(progress * 100).toInt()}%")
    }
}
