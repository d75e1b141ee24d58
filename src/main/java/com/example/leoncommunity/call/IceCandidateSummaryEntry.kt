/*
 * Formats one candidate-type count as text, e.g. srflx with 2 becomes "public 2"; other keys print
 * unchanged.
 */
package com.example.leoncommunity.call

private object IceCandidateSummaryEntry : (Map.Entry<String, Int>) -> CharSequence {
    override fun invoke(entry: Map.Entry<String, Int>): CharSequence {
        val label = if (entry.key == "srflx") "public" else entry.key
        return "$label ${entry.value}"
    }
}
