package com.example.leoncommunity.media

/**
 * JNI binding of the native pitch and formant shifter ("signalsmith" in VoiceFx.lastEngine). When
 * the library isn't in the APK, [ok] is false and VoiceFx falls back to its own PSOLA path.
 */
object NativeVoice {
    /** Loaded on first access only; when false, calling [shift] throws UnsatisfiedLinkError. */
    val ok: Boolean by lazy {
        runCatching { System.loadLibrary("leonvoice") }.isSuccess
    }

    /**
     * Shifts [x] (mono, [rate] Hz) by one pitch ratio per [step] samples ([ratios]), moves the
     * formants by [formant] around a speaker at [hz] Hz and stretches time by 1/[tempo].
     */
    @JvmStatic
    external fun shift(
        x: FloatArray,
        rate: Int,
        ratios: FloatArray,
        step: Int,
        formant: Float,
        hz: Float,
        tempo: Float,
    ): FloatArray
}
