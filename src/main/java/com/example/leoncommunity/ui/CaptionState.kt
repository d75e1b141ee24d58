package com.example.leoncommunity.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue

/** The composer text and whether the panel is open, held together so both edit the same field. */
class CaptionState {
  var value by mutableStateOf(TextFieldValue(""))
  var panel by mutableStateOf(false)
  val text get() = value.text

  /** Replaces the selection with [e] and puts the caret right after it. */
  fun insert(e: String) {
    // min and max order the selection, so a backwards selection is still replaced; a caret at 3
    // plus "ab" ends at 5.
    val selection = value.selection
    value = TextFieldValue(
      value.text.replaceRange(selection.min, selection.max, e),
      TextRange(selection.min + e.length)
    )
  }
}
