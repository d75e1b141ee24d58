/*
 * Draws one pager page from the live message list: video messages get a video page with a position
 * counter and a flag for whether the page is settled, and other messages get a photo page that
 * shares the drag offset and flips the chrome flag on tap.
 */
package com.example.leoncommunity.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.foundation.pager.PagerScope
import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import com.example.leoncommunity.data.Message

@OptIn(androidx.compose.foundation.ExperimentalFoundationApi::class)
internal class MediaViewerPageContent(
    private val live: State<List<Message>>,
    private val pager: PagerState,
    private val nameOf: (Message) -> String,
    private val onClose: () -> Unit,
    private val dragY: Animatable<Float, AnimationVector1D>,
    private val chrome: MutableState<Boolean>,
) {
    /**
     * The counter text is empty for a single item; for example, index 2 in a list of 5 gives "  ·
     * 3 of 5".
     */
    fun counter(index: Int): String = live.value.let { list -> if (list.size > 1) "  ·  ${index + 1} of ${list.size}" else "" }

    @Composable
    operator fun invoke(scope: PagerScope, index: Int) {
        val list = live.value
        // An index beyond the current list size draws nothing.
        val m = list.getOrNull(index) ?: return
        val settled = pager.settledPage == index
        val counter = counter(index)
        if (m.kind == "video") {
            VideoPage(m, nameOf(m), counter, settled, onClose)
        } else {
            // The lambda is remembered per chrome state object, so it keeps the same identity
            // across recompositions.
            val onTap = remember(chrome) { { chrome.value = !chrome.value } }
            PhotoPage(m, dragY, onTap, onClose)
        }
    }
}
