package com.example.leoncommunity.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.leoncommunity.e2e.Chat
import com.example.leoncommunity.live.AppState
import com.example.leoncommunity.ui.theme.borderDim
import com.example.leoncommunity.ui.theme.emerald
import com.example.leoncommunity.ui.theme.emeraldInk
import com.example.leoncommunity.ui.theme.surface
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/** "New Reactions" floating button. The first unseen reaction's emoji sits in a
 *  round button; tapping it jumps to that message and marks the reaction seen.
 *  Badge appears only for more than one. */
@Composable
fun UnseenReactionsButton(
    peer: Long,
    modifier: Modifier,
    listState: androidx.compose.foundation.lazy.LazyListState,
    onJump: (Long) -> Unit
) {
    val ctx = androidx.compose.ui.platform.LocalContext.current
    // Reading reactionsVersion here subscribes this composable to it, so each bump reloads the
    // list through the LaunchedEffect key below.
    val rev = Chat.reactionsVersion.intValue
    val unseen = remember(peer) { mutableStateOf<List<Chat.UnseenReaction>>(emptyList()) }
    LaunchedEffect(peer, rev) {
        unseen.value = withContext(Dispatchers.IO) {
            // Any failure while loading yields an empty list, which hides the button rather than
            // showing stale data.
            try { Chat.unseenReactions(ctx, peer) } catch (e: Throwable) { emptyList<Chat.UnseenReaction>() }
        }
    }
    // Mark a reaction seen only once its message has actually been on screen.
    // Track which messages are visible; after a short dwell, and only while the
    // app is visible, mark those seen.
    val visibleIds by remember(listState) {
        // derivedStateOf recomposes only when the visible id set changes, not on every scroll
        // frame. An item counts only when its midpoint lies inside the viewport, and items whose
        // key isn't a Long are ignored.
        derivedStateOf {
            val info = listState.layoutInfo
            info.visibleItemsInfo
                .filter { it.offset + it.size / 2 in info.viewportStartOffset..info.viewportEndOffset }
                .mapNotNull { it.key as? Long }
                .toSet()
        }
    }
    // Any scroll that changes the visible set or a reload cancels a pending delay and restarts it,
    // so the 600 ms dwell must be uninterrupted.
    LaunchedEffect(unseen.value, visibleIds) {
        val visibleUnseen = unseen.value.filter { it.msgId in visibleIds }
        if (visibleUnseen.isEmpty()) return@LaunchedEffect
        delay(600)
        // If the app was hidden during the dwell nothing is marked, and it's retried only when a
        // key changes.
        if (!AppState.visible) return@LaunchedEffect
        for (u in visibleUnseen) Chat.markReactionSeen(ctx, peer, u.msgId)
    }

    androidx.compose.animation.AnimatedVisibility(
        visible = unseen.value.isNotEmpty(),
        modifier = modifier,
        enter = androidx.compose.animation.fadeIn() + androidx.compose.animation.scaleIn(),
        exit = androidx.compose.animation.fadeOut() + androidx.compose.animation.scaleOut()
    ) {
        val newest = unseen.value.firstOrNull()
        // Wrap the button in a slightly larger box so the count badge can sit at
        // its top-end corner.
        Box(modifier = Modifier.size(54.dp), contentAlignment = Alignment.TopStart) {
            // A 46 dp circle centred in 54 dp leaves 4 dp on each side for the badge to overlap.
            Box(
                modifier = Modifier
                    .align(Alignment.Center)
                    .size(46.dp)
                    .clip(CircleShape)
                    .background(surface)
                    .border(1.dp, borderDim, CircleShape)
                    .clickable {
                        // During the exit animation the content stays composed while the list is
                        // already empty, so newest can be null.
                        if (newest != null) {
                            onJump(newest.msgId)
                            // A tap marks the reaction seen at once, with no dwell.
                            Chat.markReactionSeen(ctx, peer, newest.msgId)
                        }
                    },
                contentAlignment = Alignment.Center
            ) {
                // Distinct emoji(s) on the button (max 2 side by side).
                val emojis = unseen.value.map { it.emoji }.distinct().take(2)
                if (emojis.size > 1) {
                    // Two emoji, slightly overlapping (-3 dp).
                    Row(horizontalArrangement = Arrangement.spacedBy((-3).dp),
                        verticalAlignment = Alignment.Top) {
                        emojis.forEach { Text(it, fontSize = 15.sp) }
                    }
                } else {
                    Text(newest?.emoji ?: "", fontSize = 21.sp)
                }
            }
            // Count badge pinned to the top-end corner.
            if (unseen.value.size > 1) {
                Box(
                    modifier = Modifier
                        .align(Alignment.TopEnd)
                        .defaultMinSize(minWidth = 20.dp)
                        .height(20.dp)
                        .clip(CircleShape)
                        .background(emerald)
                        .padding(horizontal = 5.dp, vertical = 0.dp),
                    contentAlignment = Alignment.Center
                ) {
                    // The badge grows in width to fit the count.
                    Text(
                        "${unseen.value.size}",
                        color = emeraldInk,
                        fontSize = 11.sp,
                        fontWeight = FontWeight.Bold,
                        maxLines = 1
                    )
                }
            }
        }
    }
}
