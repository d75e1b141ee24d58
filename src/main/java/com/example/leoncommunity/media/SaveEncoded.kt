package com.example.leoncommunity.media

import java.io.File

/**
 * Encodes the samples into a new file next to the original recording and
 * deletes the original.
 */
internal fun saveEncoded(samples: FloatArray, rate: Int, original: File): File =
    VoiceFx.encode(VoiceFx.Pcm(samples, rate), original.parentFile!!).also { original.delete() }
