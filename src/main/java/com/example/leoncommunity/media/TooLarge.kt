package com.example.leoncommunity.media

import com.example.leoncommunity.data.Api

/** A file over the upload cap; the message is what the user is shown. */
class TooLarge(val name: String, val bytes: Long) : Exception(
    "$name is ${"%.1f".format(bytes / 1048576.0)} MB: files up to " +
        "${Api.MAX_UPLOAD_BYTES / 1048576} MB can be sent."
)
