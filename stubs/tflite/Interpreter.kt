/*
 * Stand-in for TensorFlow Lite's interpreter (org.tensorflow.lite of the tensorflow-lite AAR, whose
 * native library is built for Android only), with the members the app calls. It runs no model: it
 * takes one NHWC float image in [0, 1] and writes, per pixel, six class probabilities as the
 * selfie segmenter would (0 background, 1 hair, 3 face), told apart by colour: dark pixels are
 * hair, skin tones are face, the rest background. Compiled with the tests, it comes before the
 * AAR's class on the test class path.
 */
package org.tensorflow.lite

import java.nio.ByteBuffer

class Interpreter(model: ByteBuffer, options: Options) {
    class Options {
        fun setNumThreads(n: Int) = this
    }

    private var closed = false

    init {
        require(model.remaining() > 0) { "The model is empty." }
    }

    fun run(input: Any, output: Any) {
        check(!closed) { "Internal error: The Interpreter has already been closed." }
        val inp = (input as ByteBuffer).duplicate().order(input.order())
        val out = (output as ByteBuffer).duplicate().order(output.order())
        while (inp.remaining() >= 12) {
            val r = inp.float; val g = inp.float; val b = inp.float
            val lum = 0.299f * r + 0.587f * g + 0.114f * b
            val c = when {
                lum < 0.25f -> 1
                r > 0.35f && r > g && g > b && r - b > 0.12f -> 3
                else -> 0
            }
            for (k in 0 until 6) out.putFloat(if (k == c) 0.9f else 0.02f)
        }
    }

    fun close() { closed = true }
}
