/*
 * Binds everything jump needs into a callback that takes only a message id: the list scroll state,
 * the loaded messages, the paging flags, the locally deleted ids, the current rows and the
 * highlight state. The holders are shared MutableState objects and a shared set, so any change
 * jump makes to them is seen by the screen that owns them.
 */
package com.example.leoncommunity.ui

import android.content.Context
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.example.leoncommunity.data.Contact
import com.example.leoncommunity.data.Message
import kotlinx.coroutines.CoroutineScope

internal class JumpToMessage(
    private val scope: CoroutineScope,
    private val listState: LazyListState,
    private val context: Context,
    private val messages: MutableState<List<Message>>,
    private val hasMore: MutableState<Boolean>,
    private val contact: Contact,
    private val loadingOlder: MutableState<Boolean>,
    private val locallyDeleted: HashSet<Long>,
    private val rowsNow: State<List<Row>>,
    private val highlight: MutableState<Long?>,
) : (Long) -> Unit {
    override fun invoke(id: Long) {
        jump(
            scope, listState, context, messages, hasMore, contact, loadingOlder,
            locallyDeleted, rowsNow, highlight, id,
        )
    }
}
