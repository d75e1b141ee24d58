package com.example.leoncommunity

import stubs.backend.Backend
import stubs.device.AndroidKeyStoreStub

/** One backend stand-in per test JVM on 127.0.0.1, with the app's server settings pointed at it. */
object TestBackend {
    val server: Backend by lazy { Backend().also { it.start() } }

    /** Call first in every test that talks to the backend or seals with the Vault. The settings are
     *  set on every call: each Robolectric sandbox class loader has its own stand-in. */
    fun use(): Backend {
        AndroidKeyStoreStub.install()
        System.setProperty("leon.api_base", server.baseUrl)
        System.setProperty("leon.signal_base", server.signalUrl)
        System.setProperty("leon.tile_base", server.baseUrl + "/tiles")
        return server
    }

    private var n = 0

    /** A fresh account on the stand-in; returns its email (password is [PASSWORD]). */
    @Synchronized
    fun newUser(name: String): Pair<Long, String> {
        n++
        val email = "${name.lowercase()}$n@example.test"
        return use().addUser(name, email, PASSWORD, "${name.lowercase()}$n") to email
    }

    const val PASSWORD = "correct horse"
}
