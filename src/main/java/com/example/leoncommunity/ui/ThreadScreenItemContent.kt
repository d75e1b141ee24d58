/*
 * Renders one row of the message thread list by the row's kind: a centered day label, a pending
 * upload with retry and cancel actions, a pending album with retry only, or a full message row.
 * Rows of any other kind draw nothing. The constructor takes the screen's shared MutableState
 * holders and callbacks, and the message branch passes them to the handler objects it builds for
 * each message. A change a handler makes through those holders is therefore seen by the screen and
 * by every other row. The lazy list calls invoke with an index, and invoke forwards it to the
 * content lambda.
 */
package com.example.leoncommunity.ui

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.text.input.TextFieldValue
import com.example.leoncommunity.data.Contact
import com.example.leoncommunity.data.IceServer
import com.example.leoncommunity.data.Message
import com.example.leoncommunity.data.PinnedRef
import com.example.leoncommunity.ui.theme.surface
import com.example.leoncommunity.ui.theme.textPrimary
import kotlinx.coroutines.CoroutineScope

/**
 * Item content of the thread list: draws a day separator, a pending upload,
 * a pending album or a message row, depending on the row at the given index.
 */
internal class ThreadScreenItemContent(
    private val items: List<Row>,
    private val contact: Contact,
    private val saved: Boolean,
    private val menuFor: MutableState<Long?>,
    private val menuClosedAt: MutableState<Long>,
    private val viewer: MutableState<Message?>,
    private val onOpenChat: (Contact) -> Unit,
    private val dirty: Int,
    private val ctx: Context,
    private val onSent: (Message) -> Unit,
    private val selection: MutableState<List<Long>>,
    private val highlight: MutableState<Long?>,
    private val searchOpen: MutableState<Boolean>,
    private val searchQ: MutableState<String>,
    private val keyboard: SoftwareKeyboardController?,
    private val replyTo: MutableState<Message?>,
    private val quote: MutableState<String?>,
    private val editing: MutableState<Message?>,
    private val scope: CoroutineScope,
    private val messages: MutableState<List<Message>>,
    private val locallyDeleted: HashSet<Long>,
    private val pickerFor: MutableState<Long?>,
    private val quoteFor: MutableState<Message?>,
    private val draft: MutableState<TextFieldValue>,
    private val pins: MutableState<List<PinnedRef>>,
    private val pinIndex: MutableState<Int>,
    private val error: MutableState<String?>,
    private val forwardIds: MutableState<List<Long>>,
    private val deleteAsk: MutableState<List<Message>?>,
    private val listState: LazyListState,
    private val hasMore: MutableState<Boolean>,
    private val loadingOlder: MutableState<Boolean>,
    private val rowsNow: State<List<Row>>,
    private val callBusy: MutableState<Boolean>,
    private val onEnterCall: (Contact, Boolean, String, List<IceServer>) -> Unit
) {

    // The lambda is built once per instance and captures the items list given at construction, so
    // every index must fall inside that list; an index past its end throws
    // IndexOutOfBoundsException.
    @Suppress("UNCHECKED_CAST")
    private val content: @Composable LazyItemScope.(Int) -> Unit = { index ->
        when (val row = items[index]) {
            is Row.Day -> {
                // Fills the width so the label centers horizontally, with 8dp of space above and
                // below the separator.
                Box(
                    modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp),
                    contentAlignment = Alignment.Center
                ) {
                    // Modifier order matters here: clip comes before background so the translucent
                    // fill gets rounded ends, and padding comes after background so the 12dp by
                    // 4dp space lies inside the pill rather than around it.
                    Text(
                        text = row.label,
                        modifier = Modifier
                            .clip(CircleShape)
                            .background(surface.copy(alpha = 0.82f))
                            .padding(horizontal = 12.dp, vertical = 4.dp),
                        color = textPrimary.copy(alpha = 0.85f),
                        fontSize = 12.sp,
                        fontWeight = FontWeight.Medium
                    )
                }
            }
            is Row.Pending -> {
                // The above and below flags come from the row, and the retry and cancel handlers
                // are created anew on each composition of this item.
                PendingRow(
                    row.p,
                    row.above,
                    row.below,
                    RetryUpload(row, ctx, contact, onSent),
                    CancelUpload(contact, row)
                )
            }
            is Row.PendingAlbum -> {
                // An album in progress gets a single action that retries its failed uploads;
                // unlike a single pending upload, no cancel handler is passed.
                PendingAlbumRow(
                    row.items,
                    row.above,
                    row.below,
                    RetryFailedUploads(row, ctx, contact, onSent)
                )
            }
            is Row.Msg -> {
                // For an album row, m is the message this row stands for; the rest of the album is
                // in row.album.
                val m = row.m
                // A message that belongs to an album is handled together with the whole album
                val group = row.album ?: listOf(m)
                // These ids let selection and the actions treat a whole album as one unit; for
                // example, an album with ids 4, 5 and 6 yields [4, 5, 6], and a lone message
                // yields just its own id.
                val ids = group.map { it.id }
                // Selection mode is on when any id is selected, but the row shows as selected only
                // when every id in the group is selected, so an album with two of three ids
                // selected looks unselected. The search query is passed only while search is open,
                // otherwise null.
                MessageRow(
                    m,
                    row.album,
                    contact.name,
                    saved,
                    row.above,
                    row.below,
                    selection.value.isNotEmpty(),
                    ids.all { selection.value.contains(it) },
                    highlight.value == m.id,
                    if (searchOpen.value) searchQ.value else null,
                    menuFor.value == m.id,
                    TapMessage(
                        keyboard, m, selection, ids, menuClosedAt, menuFor
                    ),
                    SelectMessage(ids, selection, menuFor),
                    ReplyIfNotCall(m, replyTo, quote, editing),
                    remember(menuFor, menuClosedAt) {
                        // remember keyed on the two state holders keeps the same CloseMenu
                        // instance across recompositions while those holders stay the same
                        // objects; the handlers built without remember are recreated on each
                        // composition.
                        CloseMenu(menuFor, menuClosedAt)
                    },
                    ReactionSelected(
                        m, menuFor, scope, messages, ctx, locallyDeleted
                    ),
                    MenuPickerOpener(m, menuFor, pickerFor),
                    MessageActionHandler(
                        m, ctx, scope, ids, group, menuFor, replyTo, quote, editing, quoteFor, draft,
                        messages, locallyDeleted, pins, pinIndex, error, forwardIds, selection, deleteAsk
                    ),
                    JumpToMessage(
                        scope, listState, ctx, messages, hasMore, contact, loadingOlder, locallyDeleted,
                        rowsNow, highlight
                    ),
                    JoinCallHandler(
                        scope, callBusy, onEnterCall, contact, ctx, error
                    ),
                    remember(viewer) {
                        // Kept across recompositions as long as the same viewer holder is passed
                        // in.
                        SetViewer(viewer)
                    },
                    remember(onOpenChat) {
                        OpenContact(onOpenChat)
                    }
                )
            }
            else -> {}
        }
    }

    // The lazy list calls this for the item at index; forward to the content.
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Calls the extension lambda with the list's item scope as its receiver.
        content(scope, index)
    }
}
