package com.example.leoncommunity

import android.content.Context
import android.content.ContextWrapper
import com.example.leoncommunity.data.Api
import com.example.leoncommunity.e2e.Chat
import com.example.leoncommunity.e2e.E2e
import com.example.leoncommunity.e2e.LocalDb
import com.example.leoncommunity.live.LivePoller
import com.example.leoncommunity.live.Typing
import java.io.File
import javax.crypto.SecretKey
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.sync.Mutex
import org.robolectric.RuntimeEnvironment
import stubs.device.AndroidKeyStoreStub

/**
 * Several app installs in one Robolectric process. Each [Account] has its own data folder (prefs,
 * database and files under a name prefix) and its own keystore key. The app keeps one install's
 * state in singletons, so [Account.run] first lets the app's background jobs finish, then resets
 * those singletons and swaps the keystore key before running as the other install.
 */
class Account(val name: String, val email: String, val id: Long) {
    val ctx: Context = Folder(RuntimeEnvironment.getApplication(), "${name.lowercase()}$id${Accounts.n++}")
    internal var key: SecretKey? = null

    fun <T> run(block: suspend Context.() -> T): T {
        Accounts.switchTo(this)
        return runBlocking { ctx.block() }
    }

    /** Signs in, loads the profile and sets up this device: the primary one unless [primary] is false. */
    fun signIn(primary: Boolean = true) = apply {
        run { Api.login(this, email, TestBackend.PASSWORD); Api.profile(this); E2e.setup(this, primary) }
    }

    /** Drains the inbox now (and sends what waits), as the app does on a poll. */
    fun sync() = run { Chat.sync(this, force = true); Accounts.settle() }

    private class Folder(base: Context, val tag: String) : ContextWrapper(base) {
        override fun getApplicationContext(): Context = this
        override fun getSharedPreferences(name: String, mode: Int) = super.getSharedPreferences("$tag.$name", mode)
        override fun getDatabasePath(name: String): File = super.getDatabasePath("$tag.$name")
        override fun deleteDatabase(name: String) = super.deleteDatabase("$tag.$name")
        override fun getFilesDir() = File(super.getFilesDir(), tag).apply { mkdirs() }
        override fun getCacheDir() = File(super.getCacheDir(), tag).apply { mkdirs() }
    }
}

object Accounts {
    internal var n = 0
    private var current: Account? = null
    private var appKey: SecretKey? = null

    /** A new account on the backend stand-in (not signed in yet). */
    fun create(name: String): Account = TestBackend.newUser(name).let { (id, email) -> Account(name, email, id) }

    /** A new user Alice on screen in her chat with [peer], who greets her first ("hi Alice"), then
     *  [others] do; her id and the screen. */
    fun aliceInChatWith(peer: Account, vararg others: Account): Pair<Long, Screen> {
        val (id, email) = TestBackend.newUser("Alice")
        val s = Screen.launch().signIn(email)
        peer.run { Api.send(this, id, "hi Alice") }
        for (o in others) o.run { Api.send(this, id, "hi from ${o.name}") }
        switchTo(null)
        s.click(peer.name)
        s.waitFor("hi Alice")
        return id to s
    }

    /** A second install signed in to [of]'s account: a device the primary one approves. */
    fun linked(of: Account): Account {
        val dev = Account(of.name, of.email, of.id).signIn(primary = false)
        val devId = dev.run { E2e.deviceId(this) }
        of.run { E2e.approve(this, devId) }
        dev.run { E2e.status(this) }
        return dev
    }

    /** Waits until the app's background jobs (sends, drains, acks, typing) are done, and until
     *  no screen's work holds the key, drain, sync or poll locks for a while. */
    fun settle() {
        val scopes = listOf(Chat::class.java to "scope", E2e::class.java to "ackScope", Typing::class.java to "scope")
            .map { (c, f) -> c.getDeclaredField(f).apply { isAccessible = true }.get(null) as CoroutineScope }
        val locks = listOf(E2e::class.java to "lock", E2e::class.java to "drainLock", Chat::class.java to "syncLock", LivePoller::class.java to "lock")
            .map { (c, f) -> field(c, f).get(null) as Mutex }
        var calm = 0
        while (calm < 5) {
            val jobs = scopes.flatMap { it.coroutineContext[Job]!!.children.toList() }
            if (jobs.isNotEmpty()) runBlocking { jobs.joinAll() }
            calm = if (jobs.isEmpty() && locks.none { it.isLocked }) calm + 1 else 0
            if (calm in 1..4) Thread.sleep(10)
        }
    }

    internal fun switchTo(next: Account?) {
        if (next === current && next != null) return
        settle()
        (field(LocalDb::class.java, "inst").get(null) as LocalDb?)?.close()
        for ((c, f, v) in listOf(
            Triple(LocalDb::class.java, "inst", null), Triple(Api::class.java, "tokenCache", null),
            Triple(E2e::class.java, "cache", null), Triple(E2e::class.java, "sealedChecked", false),
            Triple(Chat::class.java, "lastSync", 0L),
        )) field(c, f).set(null, v)
        val keys = AndroidKeyStoreStub.keys
        // null is the app's own install (the one on screen): its key is kept too.
        if (current == null) appKey = keys["leon_vault"] else current!!.key = keys["leon_vault"]
        (if (next == null) appKey else next.key)?.let { keys["leon_vault"] = it } ?: keys.remove("leon_vault")
        current = next
    }

    /** Leaves no install's state behind for the next test, the app on screen included. */
    fun reset() { Screen.close(); switchTo(null); appKey = null; AndroidKeyStoreStub.keys.remove("leon_vault"); TestBackend.use() }

    private fun field(c: Class<*>, name: String) = c.getDeclaredField(name).apply { isAccessible = true }
}
