package com.example.leoncommunity.e2e

import android.content.Context
import org.robolectric.RuntimeEnvironment
import com.example.leoncommunity.data.ApiException
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LocalStoreTest {
    @Test
    fun sentMessageIsStoredWithItsOutboxRow() {
        val ctx = RuntimeEnvironment.getApplication()
        ctx.getSharedPreferences("leon_community", Context.MODE_PRIVATE).edit().putLong("user_id", 1L).commit()

        val m = Chat.send(ctx, 2L, "  hello  ", null, null)
        assertEquals("hello", m.body)
        assertTrue(m.mine)

        val db = LocalDb.get(ctx)
        val uid = db.query("SELECT uid FROM msgs WHERE id = ?", m.id) { it.getString(0) }.single()
        val out = db.query("SELECT to_user, payload FROM outbox WHERE uid = ?", uid) { it.getLong(0) to JSONObject(it.getString(1)) }.single()
        assertEquals(2L, out.first)
        assertEquals("text", out.second.getString("k"))
        assertEquals("hello", out.second.getString("b"))

        assertThrows(ApiException::class.java) { Chat.send(ctx, 2L, "   ", null, null) }
    }
}
