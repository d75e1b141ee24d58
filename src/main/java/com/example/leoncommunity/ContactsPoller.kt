/*
 * Collects a Long flow and reloads the contact list into shared Compose state on each positive
 * value.
 */
package com.example.leoncommunity

import android.content.Context
import androidx.compose.runtime.MutableState
import com.example.leoncommunity.data.Api
import com.example.leoncommunity.data.Contact
import kotlinx.coroutines.flow.FlowCollector

/** Flow-сборщик: каждый положительный импульс обновляет список контактов. */
internal class ContactsPoller(
    private val ctx: Context,
    private val contacts: MutableState<List<Contact>?>
) : FlowCollector<Long> {
    override suspend fun emit(value: Long) {
        // Zero or negative values leave the list untouched and make no network call.
        if (value <= 0) return
        // Any failure is swallowed, so the previous list, possibly null, stays on screen.
        try { contacts.value = Api.contacts(ctx) } catch (_: Exception) {}
    }
}
