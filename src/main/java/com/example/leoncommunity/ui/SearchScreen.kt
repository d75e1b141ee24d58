/*
 * Lets the user pick a person to start a chat with. Text typed into the field drives a debounced
 * lookup through Api.searchUsers, which fills the results, loading and failed state. That state
 * and the query decide which of four bodies is shown: a spinner, an error message, an empty-state
 * hint, or a tappable list. Tapping a row passes the chosen SearchUser to onPick, and both the
 * system back gesture and the top bar call onBack.
 */
package com.example.leoncommunity.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.PersonSearch
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.leoncommunity.data.Api
import com.example.leoncommunity.data.SearchUser
import com.example.leoncommunity.ui.theme.bg
import com.example.leoncommunity.ui.theme.borderDim
import com.example.leoncommunity.ui.theme.emerald
import com.example.leoncommunity.ui.theme.surface
import com.example.leoncommunity.ui.theme.textMuted
import com.example.leoncommunity.ui.theme.textPrimary
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay

@Composable
fun SearchScreen(onBack: () -> Unit, onPick: (SearchUser) -> Unit) {
    // The context is read during composition so the coroutine in the effect below can pass it to
    // Api.searchUsers.
    val ctx = LocalContext.current
    var q by remember { mutableStateOf("") }
    var results by remember { mutableStateOf<List<SearchUser>>(emptyList()) }
    // Starts true so the first frame shows the spinner, not the empty-state text, until the
    // initial search for the empty query returns.
    var loading by remember { mutableStateOf(true) }
    var failed by remember { mutableStateOf(false) }

    // Debounced search.
    LaunchedEffect(q) {
        // LaunchedEffect restarts whenever q changes and cancels the running coroutine. Typing
        // "ann" quickly cancels the runs for "a" and "an" during their 250 ms wait, so only "ann"
        // reaches the search call.
        delay(250)
        loading = true
        try {
            results = Api.searchUsers(ctx, q)
            failed = false
        } catch (e: Exception) {
            // Cancellation from a newer keystroke must keep propagating. Catching it here would
            // mark the search as failed and let the outdated coroutine go on writing state.
            if (e is CancellationException) throw e
            // keep the previous results on failure
            failed = true
        }
        // This line runs after a success and after any non-cancellation failure, so the spinner
        // does not stay on after an error.
        loading = false
    }

    // While this screen is composed, the system back gesture calls onBack here.
    BackHandler(onBack = onBack)

    Column(Modifier.fillMaxSize().background(bg)) {
        TopBarCard(title = "New chat", onBack = onBack, subtitle = "Every chat is end-to-end encrypted")

        // Search field
        Row(
            modifier = Modifier
                .padding(horizontal = 12.dp, vertical = 6.dp)
                .fillMaxWidth()
                .clip(RoundedCornerShape(20.dp))
                .background(surface)
                .border(1.dp, borderDim, RoundedCornerShape(20.dp))
                .padding(start = 14.dp, end = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(Icons.Filled.Search, null, tint = textMuted, modifier = Modifier.size(20.dp))
            TextField(
                value = q, onValueChange = { q = it },
                modifier = Modifier.weight(1f),
                placeholder = { Text("Name, email, or mobile", color = textMuted, fontSize = 15.sp) },
                singleLine = true,
                colors = TextFieldDefaults.colors(
                    focusedTextColor = textPrimary, unfocusedTextColor = textPrimary,
                    focusedContainerColor = Color.Transparent, unfocusedContainerColor = Color.Transparent,
                    focusedIndicatorColor = Color.Transparent, unfocusedIndicatorColor = Color.Transparent,
                    cursorColor = emerald,
                ),
            )
            // Clearing sets q to "", which restarts the effect. After the delay, the search runs
            // for the empty query and the full list comes back.
            if (q.isNotEmpty()) IconButton(onClick = { q = "" }) { Icon(Icons.Filled.Close, null, tint = textMuted) }
        }

        // Results
        when {
            // Branch order matters. The spinner and the error only replace the list when results
            // is empty, so the previous results stay visible while a new search runs or after one
            // fails.
            loading && results.isEmpty() -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(color = emerald)
            }
            failed && results.isEmpty() -> Box(Modifier.fillMaxSize().padding(32.dp), contentAlignment = Alignment.Center) {
                Text("Couldn't load people. Check your connection and try again.", color = textMuted, fontSize = 14.sp, textAlign = TextAlign.Center)
            }
            // This branch is reached when no search is loading, none has failed, and the last
            // successful search returned nothing. The message depends on whether the query is
            // blank.
            results.isEmpty() -> Column(
                Modifier.fillMaxSize().padding(32.dp),
                verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                TileIcon(Icons.Filled.PersonSearch, Accent.teal, size = 64.dp)
                Spacer(Modifier.height(14.dp))
                Text(
                    if (q.isBlank()) "No one else has Community access yet." else "No one matches \"$q\".",
                    color = textMuted, fontSize = 14.sp, textAlign = TextAlign.Center,
                )
            }
            else -> {
                SectionTitle(if (q.isBlank()) "People on Leon Community" else "Results")
                LazyColumn(
                    modifier = Modifier
                        .padding(horizontal = 12.dp)
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(20.dp))
                        .background(surface)
                        .border(1.dp, borderDim, RoundedCornerShape(20.dp)),
                    contentPadding = PaddingValues(horizontal = 0.dp, vertical = 4.dp),
                ) {
                    // Rows are keyed by u.id, so each row keeps its identity when the list changes
                    // between queries.
                    itemsIndexed(results, key = { _, u -> u.id }) { _, u ->
                        DsRow(onClick = { onPick(u) },
                            leading = { InitialsAvatar(u.name.substringBefore(' '), u.name.substringAfter(' ', ""), size = 46.dp) },
                            title = u.name,
                            subtitle = "@" + u.username,
                            trailing = { ChevronRight() },
                        )
                    }
                }
            }
        }
    }
}
