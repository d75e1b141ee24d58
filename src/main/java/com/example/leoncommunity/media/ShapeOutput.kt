package com.example.leoncommunity.media

/** Looks up the per-hop factor for a sample position (scaled by the age's
 *  tempo) and returns it relative to [f]. */
internal class ShapeOutput(
    private val age: VoiceFx.Age,
    private val hop: Int,
    private val factors: FloatArray,
    private val f: Float,
) : (Int, Double) -> Double {
    override fun invoke(index: Int, position: Double): Double {
        // Position 1000, tempo 1.0, hop 256 gives slot 3; positions past either end clamp.
        val toSrc = (position * age.tempo / hop).toInt()
            .coerceIn(0, factors.size - 1)
        return factors[toSrc].toDouble() / f
    }
}
