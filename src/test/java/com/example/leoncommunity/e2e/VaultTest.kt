package com.example.leoncommunity.e2e

import android.util.Base64
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.device.AndroidKeyStoreStub

@RunWith(RobolectricTestRunner::class)
class VaultTest {
    @Test
    fun sealsOpensAndRefusesTamperedOrForeignBlobs() {
        AndroidKeyStoreStub.install()
        val sealed = Vault.sealTagged("token-123")
        assertNotEquals("token-123", sealed)
        assertEquals("token-123", Vault.openTagged(sealed))
        assertEquals("unsealed legacy values read as they are", "plain", Vault.openTagged("plain"))

        val raw = Base64.decode(sealed.removePrefix("v1:"), Base64.NO_WRAP).also { it[it.size - 1] = (it[it.size - 1] + 1).toByte() }
        assertThrows(Exception::class.java) { Vault.openTagged("v1:" + Base64.encodeToString(raw, Base64.NO_WRAP)) }

        Vault.destroy()
        assertThrows(Exception::class.java) { Vault.openTagged(sealed) }
    }
}
