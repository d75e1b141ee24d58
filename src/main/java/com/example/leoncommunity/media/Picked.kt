package com.example.leoncommunity.media

import java.io.File

/** A file made ready to send: its local copy, the name shown to the peer, its MIME type and size. */
class Picked(val file: File, val name: String, val mime: String, val size: Long)
