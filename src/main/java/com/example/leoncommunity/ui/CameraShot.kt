package com.example.leoncommunity.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.io.File

/** A captured photo or video file held by the composer, with its length and a rotation kept as
  state. */
internal class CameraShot(val file: File, val video: Boolean, val durationMs: Long = 0) {
  /**
   * Changing rotation recomposes anything reading it; it starts at 0.
   */
  var rotation by mutableStateOf(0)
}
