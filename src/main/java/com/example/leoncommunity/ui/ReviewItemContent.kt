/*
 * Draws one tile of the review thumbnail strip as the lazy-list item lambda. It casts the indexed
 * item to CameraShot, loads its thumbnail and shows a 54dp rounded tile whose border marks the
 * pager's current page. Tapping launches an animated scroll of the shared pager in the given
 * scope, which then moves the highlight.
 */
package com.example.leoncommunity.ui

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.pager.PagerState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import com.example.leoncommunity.ui.theme.emerald
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// 預覽縮圖列：單項內容。當前頁之項加綠框，點擊則跳至該頁；影片另疊播放圖示。
@OptIn(ExperimentalFoundationApi::class)
class ReviewItemContent(
    private val items: List<Any?>,
    private val pager: PagerState,
    private val scope: CoroutineScope,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(itemScope: LazyItemScope, index: Int) {
        // The cast throws if an item is not a CameraShot, and index must stay within items.
        val shot = items[index] as CameraShot
        // thumb may be null, leaving only the dark gray background and, for videos, the play icon.
        val thumb = rememberShotThumb(shot, 200)
        // Reading currentPage recomposes the tile when the page changes. For example, index 2 gets
        // the 2dp emerald border only while page 2 is current, and other tiles get a zero-width
        // transparent one.
        val selected = index == pager.currentPage
        Box(
            modifier = Modifier
                .size(54.dp)
                .clip(RoundedCornerShape(8.dp))
                .border(
                    if (selected) 2.dp else 0.dp,
                    if (selected) emerald else Color.Transparent,
                    RoundedCornerShape(8.dp),
                )
                .background(Color.DarkGray)
                .clickable { scope.launch { pager.animateScrollToPage(index) } },
            contentAlignment = Alignment.TopStart,
        ) {
            thumb?.let {
                Image(
                    bitmap = it,
                    contentDescription = null,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop,
                )
            }
            if (shot.video) {
                Icon(
                    Icons.Filled.PlayArrow,
                    contentDescription = null,
                    tint = Color.White,
                    modifier = Modifier.align(Alignment.Center).size(20.dp),
                )
            }
        }
    }
}
