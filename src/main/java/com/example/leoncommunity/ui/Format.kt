/*
 * Turns ISO-8601 timestamp strings into epoch milliseconds and then into chat-style labels, and
 * also formats byte sizes and finds links in text. Every time-based function goes through
 * parseIso. parseIso checks a shared LRU cache first, then a fixed-layout hand parser, and only
 * then tries SimpleDateFormat patterns in UTC. Output goes through fmt, which reuses per-thread
 * SimpleDateFormat instances. Day comparisons use the device's default calendar and time zone, so
 * the labels follow the local clock.
 */
package com.example.leoncommunity.ui

import android.util.LruCache
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.HashMap
import java.util.Locale
import java.util.TimeZone

/**
 * Holds up to 4096 parsed strings with their millisecond values; failed parses are never stored,
 * so they are parsed again on every call.
 */
private val parsed = LruCache<String, Long>(4096)

/**
 * SimpleDateFormat is not thread-safe, so each thread keeps its own map of instances.
 */
private val formatters = ThreadLocal<HashMap<String, SimpleDateFormat>>()

private fun fmt(pattern: String, d: Date): String {
    val map = formatters.get() ?: HashMap<String, SimpleDateFormat>().also { formatters.set(it) }
    // Locale and zone are part of the key, so a change in settings builds a new formatter instead
    // of reusing one made for the old settings.
    val key = "$pattern|${Locale.getDefault().toLanguageTag()}|${TimeZone.getDefault().id}"
    return (map[key] ?: SimpleDateFormat(pattern, Locale.getDefault()).also { map[key] = it }).format(d)
}

/**
 * Reads fields at fixed character positions, allowing an optional fraction and a Z or ±hh:mm
 * suffix; any other layout returns null so the caller can fall back.
 */
private fun fastIso(s: String): Long? {
    if (s.length < 19 || s[4] != '-' || s[7] != '-' ||
        (s[10] != 'T' && s[10] != ' ') || s[13] != ':' || s[16] != ':'
    ) {
        return null
    }
    fun n(a: Int, b: Int): Int {
        var r = 0
        for (j in a until b) {
            val c = s[j]
            // -1 marks a non-digit, and callers reject any negative field.
            if (c !in '0'..'9') return -1
            r = r * 10 + (c - '0')
        }
        return r
    }

    val y = n(0, 4)
    val mo = n(5, 7)
    val da = n(8, 10)
    val h = n(11, 13)
    val mi = n(14, 16)
    val se = n(17, 19)
    if (y < 0 || mo < 1 || da < 1 || h < 0 || mi < 0 || se < 0) return null

    var ms = 0
    var i = 19
    if (i < s.length && s[i] == '.') {
        i++
        var digits = 0
        while (i < s.length) {
            val c = s[i]
            if (c !in '0'..'9') break
            // Only the first three fraction digits count: ".123456" gives 123, and ".5" is padded
            // to 500 below.
            if (digits < 3) ms = ms * 10 + (c - '0')
            digits++
            i++
        }
        repeat((3 - digits).coerceAtLeast(0)) { ms *= 10 }
    }

    var offsetMin = 0
    if (i < s.length) {
        val c = s[i]
        when {
            c == 'Z' -> {}
            c == '+' || c == '-' -> {
                // An offset needs all six characters of "+hh:mm".
                if (s.length < i + 6) return null
                val oh = n(i + 1, i + 3)
                val om = n(i + 4, i + 6)
                if (oh < 0 || om < 0) return null
                // This value is subtracted later, so "+02:00" (120) shifts the local time two
                // hours back to UTC.
                offsetMin = (oh * 60 + om) * (if (s[i] == '-') -1 else 1)
            }
            else -> return null
        }
    }

    // Days since 1970-01-01 for a proleptic Gregorian date (March-based year)
    val yy = if (mo <= 2) y - 1 else y
    // Floors the division for negative years so that era counts whole 400-year cycles.
    val era = (if (yy >= 0) yy else yy - 399) / 400
    val yoe = yy - era * 400
    val doy = (153 * (mo + (if (mo > 2) -3 else 9)) + 2) / 5 + da - 1
    val doe = yoe * 365 + yoe / 4 - yoe / 100 + doy
    // For 1970-01-01: mo=1 gives yy=1969, era=4, yoe=369, doy=306 and doe=135080, and
    // 584388+135080-719468 gives 0.
    val days = era * 146097L + doe - 719468
    val utcMinutes = (days * 24 + h) * 60 + mi - offsetMin

    return utcMinutes * 60000L + se * 1000L + ms
}

private fun parseIso(iso: String?): Date? {
    if (iso.isNullOrBlank()) return null
    parsed.get(iso)?.let { return Date(it) }
    // The patterns are tried in order, and the first one that parses wins.
    val millis = fastIso(iso) ?: run {
        val patterns = listOf(
            "yyyy-MM-dd'T'HH:mm:ssXXX",
            "yyyy-MM-dd'T'HH:mm:ss.SSSSSSXXX",
            "yyyy-MM-dd'T'HH:mm:ss.SSSXXX"
        )
        for (pattern in patterns) {
            try {
                // return@run leaves the run block with the parsed value; an exception moves on to
                // the next pattern.
                return@run SimpleDateFormat(pattern, Locale.US)
                    .apply { timeZone = TimeZone.getTimeZone("UTC") }
                    .parse(iso)?.time
            } catch (_: Exception) {
            }
        }
        null
    }
    if (millis != null) parsed.put(iso, millis)
    return millis?.let { Date(it) }
}

fun isoMillis(iso: String?): Long? = parseIso(iso)?.time

fun clockTime(iso: String?): String =
    parseIso(iso)?.let { fmt("HH:mm", it) } ?: ""

private fun sameDay(a: Calendar, b: Calendar): Boolean =
    a.get(Calendar.YEAR) == b.get(Calendar.YEAR) &&
        a.get(Calendar.DAY_OF_YEAR) == b.get(Calendar.DAY_OF_YEAR)

/**
 * Uses the clock time for today, then "Yesterday", then the weekday, then day and month, and adds
 * the year for other years.
 */
fun listTime(iso: String?): String {
    val d = parseIso(iso) ?: return ""
    val now = Calendar.getInstance()
    val then = Calendar.getInstance().apply { time = d }
    val yesterday = Calendar.getInstance().apply { add(Calendar.DAY_OF_YEAR, -1) }
    return when {
        sameDay(then, now) -> fmt("HH:mm", d)
        sameDay(then, yesterday) -> "Yesterday"
        // The six-day window counts elapsed milliseconds, not calendar days.
        now.timeInMillis - then.timeInMillis < 6L * 24 * 3600 * 1000 -> fmt("EEE", d)
        then.get(Calendar.YEAR) == now.get(Calendar.YEAR) -> fmt("d MMM", d)
        else -> fmt("d MMM yyyy", d)
    }
}

fun dayLabel(iso: String?): String {
    val d = parseIso(iso) ?: return ""
    val now = Calendar.getInstance()
    val then = Calendar.getInstance().apply { time = d }
    val yesterday = Calendar.getInstance().apply { add(Calendar.DAY_OF_YEAR, -1) }
    return when {
        sameDay(then, now) -> "Today"
        sameDay(then, yesterday) -> "Yesterday"
        then.get(Calendar.YEAR) == now.get(Calendar.YEAR) -> fmt("d MMMM", d)
        else -> fmt("d MMMM yyyy", d)
    }
}

/**
 * Gives equal strings for any two timestamps on the same local day.
 */
fun dayKey(iso: String?): String =
    parseIso(iso)?.let { fmt("yyyyMMdd", it) } ?: ""

fun presenceText(online: Boolean, lastSeenIso: String?): String {
    if (online) return "online"
    val d = parseIso(lastSeenIso) ?: return "last seen a long time ago"
    // Clamped at zero, so a last-seen time in the future reads "just now".
    val minutes = ((System.currentTimeMillis() - d.time) / 60000).coerceAtLeast(0)
    val now = Calendar.getInstance()
    val then = Calendar.getInstance().apply { time = d }
    val yesterday = Calendar.getInstance().apply { add(Calendar.DAY_OF_YEAR, -1) }
    val time = fmt("HH:mm", d)
    return when {
        minutes < 1 -> "last seen just now"
        minutes < 60 -> "last seen $minutes minute${if (minutes == 1L) "" else "s"} ago"
        sameDay(then, now) -> "last seen today at $time"
        sameDay(then, yesterday) -> "last seen yesterday at $time"
        // Unlike the branches above, dates in other years leave out the clock time.
        then.get(Calendar.YEAR) == now.get(Calendar.YEAR) ->
            "last seen ${fmt("d MMM", d)} at $time"
        else -> "last seen ${fmt("d MMM yyyy", d)}"
    }
}

/**
 * Steps by 1024 and treats null as 0 B. For example, 1536 gives "2 KB" because %.0f rounds 1.5 up.
 * The default locale may print a comma as the decimal mark.
 */
fun formatBytes(n: Long?): String {
    val v = (n ?: 0L).toDouble()
    return when {
        v >= 1024.0 * 1024 * 1024 -> "%.1f GB".format(v / 1024 / 1024 / 1024)
        v >= 1024.0 * 1024 -> "%.1f MB".format(v / 1024 / 1024)
        v >= 1024 -> "%.0f KB".format(v / 1024)
        else -> "${v.toLong()} B"
    }
}

private val URL_RE = Regex("\\b(?:https?://|www\\.)[^\\s<>\"']+", RegexOption.IGNORE_CASE)

fun findLinks(text: String): List<IntRange> =
    URL_RE.findAll(text).map { m ->
        var last = m.range.last
        while (last > m.range.first && text[last] in ".,;:!?)]}»”'") last--
        m.range.first..last
    }.toList()

fun normalizeUrl(raw: String): String =
    if (raw.startsWith("www.", ignoreCase = true)) "https://$raw" else raw
