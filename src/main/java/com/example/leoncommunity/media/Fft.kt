package com.example.leoncommunity.media

import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin

/** In-place radix-2 FFT of ([re], [im]); the length must be a power of two. */
internal fun fft(re: DoubleArray, im: DoubleArray) {
    val n = re.size
    var j = 0
    for (i in 1 until n) {
        var bit = n shr 1
        while (j and bit != 0) { j = j xor bit; bit = bit shr 1 }
        j = j xor bit
        if (i < j) {
            var t = re[i]; re[i] = re[j]; re[j] = t
            t = im[i]; im[i] = im[j]; im[j] = t
        }
    }
    var len = 2
    while (len <= n) {
        val ang = -2 * PI / len
        val wr = cos(ang); val wi = sin(ang)
        for (s in 0 until n step len) {
            var cr = 1.0; var ci = 0.0
            for (k in 0 until len / 2) {
                val a = s + k; val b = a + len / 2
                val xr = re[b] * cr - im[b] * ci
                val xi = re[b] * ci + im[b] * cr
                re[b] = re[a] - xr; im[b] = im[a] - xi
                re[a] += xr; im[a] += xi
                val nr = cr * wr - ci * wi
                ci = cr * wi + ci * wr; cr = nr
            }
        }
        len = len shl 1
    }
}

/** In-place inverse of [fft], scaled by 1/n so that ifft(fft(x)) gives x back. */
internal fun ifft(re: DoubleArray, im: DoubleArray) {
    for (i in im.indices) im[i] = -im[i]
    fft(re, im)
    val n = re.size.toDouble()
    for (i in re.indices) { re[i] /= n; im[i] = -im[i] / n }
}
