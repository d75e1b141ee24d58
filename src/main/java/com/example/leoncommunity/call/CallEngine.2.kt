package com.example.leoncommunity.call

/**
 * Rewrites the Opus fmtp parameters in [sdp]: existing parameters are kept and
 * the wanted ones override them. If Opus has no fmtp line yet, one is inserted
 * right after its rtpmap line. Returns [sdp] unchanged when there is no Opus codec.
 */
fun tuneOpusSdp(sdp: String): String {
    val codec = Regex("""a=rtpmap:(\d+) opus/48000""", RegexOption.IGNORE_CASE)
        .find(sdp)?.groupValues?.get(1) ?: return sdp
    val wanted = linkedMapOf(
        "minptime" to "10",
        "useinbandfec" to "1",
        "maxaveragebitrate" to "48000",
        "maxplaybackrate" to "48000",
        "stereo" to "0",
        "sprop-stereo" to "0",
        "usedtx" to "0",
        "" to "0",
    )
    val line = Regex("""a=fmtp:$codec ([^\r\n]*)""").find(sdp)
    if (line != null) {
        val values = line.groupValues[1]
            .split(";")
            .mapNotNull {
                val kv = it.split("=", limit = 2)
                if (kv.size == 2) kv[0].trim() to kv[1].trim() else null
            }
            .toMutableMap()
        values += wanted
        return sdp.replaceRange(
            line.range,
            "a=fmtp:$codec ${values.entries.joinToString(";") { "${it.key}=${it.value}" }}",
        )
    }
    // No fmtp line for Opus yet: insert one after its rtpmap line.
    val rtp = Regex("""a=rtpmap:$codec [^\r\n]*\r\n""", RegexOption.IGNORE_CASE).find(sdp) ?: return sdp
    val add = rtp.range.last + 1
    return sdp.substring(0, add) +
        "a=fmtp:$codec ${wanted.entries.joinToString(";") { "${it.key}=${it.value}" }}" + "\r\n" +
        sdp.substring(add)
}
