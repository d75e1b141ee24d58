/*
 * Checks Le2e sessions in memory: two parties each hold a device with one one-time key, and Alice
 * starts a session from Bob's public bundle. Party keeps its session records in a JSONArray. seal
 * advances record 0, and open replaces the whole array with the records decrypt returns.
 */
package com.example.leoncommunity.e2e

import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class Le2eTest {
    /** A device with one-time keys, and a lookup over its private halves. */
    private class Party {
        val dev = Le2e.newDevice()
        private val otk = Le2e.newOneTimeKeys(dev, 1)
        val bundle: JSONObject = Le2e.publicDevice(dev)
            .put("opk", otk.getJSONObject("public").getJSONArray("opk").getJSONObject(0))
        var sessions = JSONArray()
        val keys = object : Le2e.KeyLookup {
            // The lookup gives a private half only for the id it holds, and null for any other id.
            override fun opk(id: Int) = otk.getJSONArray("opk").getJSONObject(0).takeIf { it.getInt("id") == id }?.getString("priv")
            override fun pq(id: Int, oneTime: Boolean) = dev.getJSONObject("pq").takeIf { it.getInt("id") == id }?.getString("priv")
        }

        fun seal(text: String): JSONObject {
            val (next, env) = Le2e.encrypt(sessions.getJSONObject(0), text.toByteArray())
            // The next seal starts from the advanced state stored here.
            sessions.put(0, next)
            return env
        }

        fun open(env: JSONObject): String {
            val d = Le2e.decrypt(dev, sessions, env, keys)
            // Bob starts with no records, so his first open must yield the session that his own
            // seal later reads at index 0.
            sessions = d.records
            return String(d.plaintext)
        }
    }

    @Test
    fun sessionCarriesMessagesBothWaysAndRefusesTampering() {
        val alice = Party(); val bob = Party()
        alice.sessions.put(Le2e.initiate(alice.dev, bob.bundle))

        assertEquals("hello bob", bob.open(alice.seal("hello bob")))
        assertEquals("hi alice", alice.open(bob.seal("hi alice")))
        assertEquals("second", bob.open(alice.seal("second")))

        val env = alice.seal("secret")
        // Changes the first byte of the ciphertext by one.
        val c = Le2e.unb64(env.getString("c")).also { it[0] = (it[0] + 1).toByte() }
        val before = bob.sessions.toString()
        // The tampered envelope is a copy, so the original env stays intact and still opens
        // afterwards.
        assertThrows(Exception::class.java) { bob.open(JSONObject(env.toString()).put("c", Le2e.b64(c))) }
        assertEquals("a refused envelope leaves the sessions untouched", before, bob.sessions.toString())
        assertEquals("secret", bob.open(env))
    }
}
