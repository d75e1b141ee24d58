/*
 * A click handler for the saved-messages item in the drawer. It starts closing the drawer, then
 * asks savedMessages for a contact built from the contact list and the user's name and avatar. If
 * one comes back, open receives the profile, open-contact and jump state holders. Otherwise loadMe
 * is called with the preferences and the name and avatar state.
 */
package com.example.leoncommunity

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.material3.DrawerState
import androidx.compose.runtime.MutableState
import com.example.leoncommunity.data.Contact
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Открыть «Избранное» (если диалога нет — загрузить свой профиль). */
internal class OpenSavedChat(
    private val scope: CoroutineScope,
    private val drawerState: DrawerState,
    private val ctx: Context,
    private val contacts: MutableState<List<Contact>?>,
    private val myName: MutableState<String>,
    private val myAvatar: MutableState<String>,
    private val peerProfile: MutableState<Contact?>,
    private val openContact: MutableState<Contact?>,
    private val jumpTo: MutableState<Long?>,
    private val uiPrefs: SharedPreferences
) : () -> Unit {
    override fun invoke() {
        scope.launch { drawerState.close() }
        // A null result here means the saved dialog can't be resolved yet.
        val c = savedMessages(ctx, contacts, myName, myAvatar)
        if (c != null) {
            open(ctx, peerProfile, openContact, jumpTo, c)
        } else {
            loadMe(scope, ctx, uiPrefs, myName, myAvatar)
        }
    }
}
