package com.example.leoncommunity.ui

/** Maps a model's own progress callback onto the row's bar, clamped to [0, 1]. */
fun voiceLabReportProgress(r: LabResult, f: Float) {
    // Out-of-range values from a model, e.g. 1.2 or -0.1, show as 1 or 0.
    r.progress = f.coerceIn(0f, 1f)
}
