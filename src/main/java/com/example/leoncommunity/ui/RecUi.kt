package com.example.leoncommunity.ui

// Recording overlay state: the gesture mode, whether it is locked, and the drag offset.
internal data class RecUi(
    val mode: String,
    val locked: Boolean = false,
    val dragX: Float = 0f,
    val dragY: Float = 0f,
)
