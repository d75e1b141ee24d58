package com.example.leoncommunity.ui

/** 목소리 혼합 라벨: "#번호×비율%" */
internal val PercentLabelFormatter: (Pair<Int, Float>) -> CharSequence = { (i, g) ->
    "#$i×%.0f%%".format(g * 100)
}
