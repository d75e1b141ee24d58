package com.example.leoncommunity.media

/** JNI bindings of the native face library; [libOk] tells whether it loaded. */
object FaceGpu {
    /**
     * Loaded on first access only; when false, calling load or run throws UnsatisfiedLinkError.
     */
    val libOk: Boolean by lazy {
        runCatching { System.loadLibrary("leonface") }.isSuccess
    }

    @JvmStatic
    external fun load(param: String, bin: String): String

    /** Results are written into [out]. */
    @JvmStatic
    external fun run(
        cond: FloatArray,
        mask: FloatArray,
        w: FloatArray,
        out: FloatArray,
    ): Boolean
}
