package com.example.leoncommunity.e2e

/** A callback that ignores the string it is given. */
private val ResumableUploadIgnore: (String) -> Unit = {}
