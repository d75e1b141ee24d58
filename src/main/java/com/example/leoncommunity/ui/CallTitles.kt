package com.example.leoncommunity.ui

/** How a call reads, built from its stored outcome. The outcome is `reason|seconds`, where the
  seconds are the call's duration. */
object CallTitles {
  /**
   * With no '|', the whole outcome is taken as the reason.
   */
  private fun reason(outcome: String?) = outcome?.substringBefore('|')
  /**
   * Missing or non-numeric seconds count as 0.
   */
  private fun seconds(outcome: String?): Long =
    outcome?.substringAfter('|', "")?.toLongOrNull() ?: 0L

  fun title(video: Boolean, mine: Boolean, outcome: String?): String {
    val kind = if (video) "video call" else "call"
    // Null or unknown reasons fall back to a plain video or voice title.
    return when (reason(outcome)) {
      "ok" -> if (mine) "Outgoing $kind" else "Incoming $kind"
      "decline" ->
        if (mine) "${kind.replaceFirstChar { it.uppercase() }} declined" else "Declined $kind"
      "noanswer" -> if (mine) "No answer" else "Missed $kind"
      "cancel" -> if (mine) "Cancelled $kind" else "Missed $kind"
      "fail" -> "Failed $kind"
      else -> if (video) "Video call" else "Voice call"
    }
  }

  fun duration(outcome: String?): String? {
    // Only "ok" calls get a duration; every other outcome returns null.
    if (reason(outcome) != "ok") return null
    val s = seconds(outcome)
    // For example, 3725 seconds gives 1:02:05 and 125 seconds gives 2:05.
    return if (s >= 3600)
      "%d:%02d:%02d".format(s / 3600, s / 60 % 60, s % 60)
    else "%d:%02d".format(s / 60, s % 60)
  }

  /** An incoming call that rang out or was cancelled by the caller. */
  fun missed(mine: Boolean, outcome: String?) =
    !mine && (reason(outcome) == "cancel" || reason(outcome) == "noanswer")

  /** Present tense while the call is live, the title and duration once it has ended. */
  fun preview(video: Boolean, mine: Boolean, ended: Boolean, outcome: String?): String =
    if (!ended) {
      if (mine) "Calling…" else (if (video) "Incoming video call" else "Incoming call")
    } else title(video, mine, outcome) + (duration(outcome)?.let { " · $it" } ?: "")
}
