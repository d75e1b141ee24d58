/*
 * Callback for a chosen search result: it hides search, then opens the stored contact with the
 * same id, or a new Contact built from the result's fields.
 */
package com.example.leoncommunity

import android.content.Context
import androidx.compose.runtime.MutableState
import com.example.leoncommunity.data.Contact
import com.example.leoncommunity.data.SearchUser

internal class SearchUserPicked(
    private val showSearch: MutableState<Boolean>,
    private val contacts: MutableState<List<Contact>?>,
    private val ctx: Context,
    private val peerProfile: MutableState<Contact?>,
    private val openContact: MutableState<Contact?>,
    private val jumpTo: MutableState<Long?>,
) : (SearchUser) -> Unit {
    override fun invoke(u: SearchUser) {
        // Search is hidden before opening, whichever contact ends up being opened.
        showSearch.value = false
        // Null when contacts is null or holds no contact with this id, and the first match wins on
        // duplicates; the built fallback fills its remaining fields with six nulls and a zero.
        val known = contacts.value?.firstOrNull { it.id == u.id }
        // Prefer the stored contact; otherwise build one from the search result.
        open(
            ctx,
            peerProfile,
            openContact,
            jumpTo,
            known ?: Contact(
                id = u.id,
                name = u.name,
                username = u.username,
                avatar = u.avatar,
                initials = u.initials,
                color = u.color,
                null,
                null,
                null,
                null,
                null,
                null,
                0,
            ),
        )
    }
}
