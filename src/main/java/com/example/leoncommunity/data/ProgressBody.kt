package com.example.leoncommunity.data

import java.io.File
import okhttp3.MediaType
import okhttp3.RequestBody
import okio.BufferedSink
import okio.source

/** A file request body that reports the share written so far (0..1) to [onProgress]. */
class ProgressBody(
    private val file: File,
    private val type: MediaType,
    private val onProgress: (Float) -> Unit,
) : RequestBody() {
    override fun contentType() = type
    override fun contentLength() = file.length()
    override fun writeTo(sink: BufferedSink) {
        val total = contentLength().coerceAtLeast(1)
        var done = 0L
        file.source().use { src ->
            while (true) {
                val n = src.read(sink.buffer, 64 * 1024L)
                if (n < 0) break
                done += n
                sink.flush()
                onProgress(done.toFloat() / total)
            }
        }
    }
}
