/*
 * Keeps the app's end-to-end data in one SQLite file, reached through a single process-wide helper
 * instance. get creates that instance lazily, and wipe closes it and deletes the file, so the next
 * get runs onCreate on an empty database. onCreate builds the full version-4 schema, while
 * onUpgrade adds only what later versions introduced. Callers read through kv, query and long,
 * write through putKv, and group writes with tx, which runs a block inside one transaction.
 */
package com.example.leoncommunity.e2e

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

/**
 * Локальное хранилище e2e-данных (файл leon_e2e.db): kv, сессии, ключи, сообщения, реакции,
 * подписи, чаты, люди, превью ссылок и очередь исходящих.
 */
class LocalDb private constructor(ctx: Context) : SQLiteOpenHelper(ctx, "leon_e2e.db", null, 4) {
    companion object {
        private const val SIGS = "CREATE TABLE IF NOT EXISTS sigs (uid TEXT NOT NULL, user INTEGER NOT NULL, ts INTEGER NOT NULL, sig TEXT NOT NULL, PRIMARY KEY (uid, user))"

        /** Send progress of queued messages by uid (Chat.flushOutbox); created by onCreate and the v4 upgrade. */
        private const val SENDING = "CREATE TABLE IF NOT EXISTS sending (uid TEXT PRIMARY KEY, progress REAL NOT NULL DEFAULT 0)"

        /**
         * Volatile makes the instance assigned inside the lock visible to the unlocked first read
         * in get.
         */
        @Volatile
        private var inst: LocalDb? = null

        /**
         * Double-checked: only the first callers take the lock, and applicationContext keeps the
         * shared instance from holding an Activity.
         */
        fun get(ctx: Context): LocalDb =
            inst ?: synchronized(this) { inst ?: LocalDb(ctx.applicationContext).also { inst = it } }

        /** Закрыть соединение + полностью удалить файл БД. Следующий get() откроет свежую пустую БД. */
        fun wipe(ctx: Context): Boolean = synchronized(this) {
            // Runs under the same lock as get, so no caller can receive the closed instance before
            // it is reset.
            inst?.close()
            inst = null
            // The result of deleteDatabase is returned, true when the file was removed.
            ctx.applicationContext.deleteDatabase("leon_e2e.db")
        }
    }

    /**
     * onConfigure runs on every open before onCreate or onUpgrade; write-ahead logging lets reads
     * proceed while a write transaction is open.
     */
    override fun onConfigure(db: SQLiteDatabase) { db.enableWriteAheadLogging() }

    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL("CREATE TABLE kv (k TEXT PRIMARY KEY, v TEXT NOT NULL)")
        db.execSQL("CREATE TABLE sessions (device INTEGER PRIMARY KEY, user INTEGER NOT NULL, recs TEXT NOT NULL)")
        db.execSQL("CREATE TABLE otk (kind TEXT NOT NULL, id INTEGER NOT NULL, priv TEXT NOT NULL, PRIMARY KEY (kind, id))")
        // uid is UNIQUE, so storing a second row with the same uid raises a constraint conflict;
        // fx_done starts at 0 for new rows.
        db.execSQL("""CREATE TABLE msgs (
                id INTEGER PRIMARY KEY AUTOINCREMENT,
                uid TEXT NOT NULL UNIQUE,
                peer INTEGER NOT NULL,
                sender INTEGER NOT NULL,
                kind TEXT NOT NULL,
                body TEXT,
                at INTEGER NOT NULL,
                reply_uid TEXT, reply_quote TEXT, fwd TEXT, grp TEXT,
                media TEXT, blob TEXT, file_name TEXT, file_size INTEGER, mime TEXT,
                width INTEGER, height INTEGER, duration_ms INTEGER, waveform TEXT,
                room TEXT, ended INTEGER NOT NULL DEFAULT 0,
                edited INTEGER NOT NULL DEFAULT 0, pinned_at INTEGER,
                deleted INTEGER NOT NULL DEFAULT 0, hidden INTEGER NOT NULL DEFAULT 0,
                delivered INTEGER NOT NULL DEFAULT 0, read INTEGER NOT NULL DEFAULT 0,
                sent INTEGER NOT NULL DEFAULT 1,
                lp TEXT,
                changed INTEGER NOT NULL DEFAULT 0,
                fx_done INTEGER NOT NULL DEFAULT 0
            )""")
        // The (peer, id) index lets SQLite filter by peer and walk rows in id order without a
        // separate sort.
        db.execSQL("CREATE INDEX msgs_peer ON msgs (peer, id)")
        db.execSQL("CREATE INDEX msgs_media ON msgs (media)")
        db.execSQL("CREATE INDEX msgs_changed ON msgs (peer, changed)")
        // The (uid, user) key allows at most one reaction per user per message; sigs uses the same
        // key.
        db.execSQL("CREATE TABLE reactions (uid TEXT NOT NULL, user INTEGER NOT NULL, emoji TEXT NOT NULL, at INTEGER NOT NULL, PRIMARY KEY (uid, user))")
        db.execSQL(SIGS)
        db.execSQL("CREATE TABLE chats (peer INTEGER PRIMARY KEY, pinned INTEGER NOT NULL DEFAULT 0, muted INTEGER NOT NULL DEFAULT 0, cleared INTEGER NOT NULL DEFAULT 0)")
        db.execSQL("CREATE TABLE people (id INTEGER PRIMARY KEY, json TEXT NOT NULL, at INTEGER NOT NULL)")
        db.execSQL("CREATE TABLE previews (url TEXT PRIMARY KEY, json TEXT NOT NULL)")
        db.execSQL(SENDING)
        // AUTOINCREMENT keeps outbox ids from being reused after rows are deleted.
        db.execSQL("CREATE TABLE outbox (id INTEGER PRIMARY KEY AUTOINCREMENT, to_user INTEGER NOT NULL, payload TEXT NOT NULL, uid TEXT, own_only INTEGER NOT NULL DEFAULT 0, tries INTEGER NOT NULL DEFAULT 0, created INTEGER NOT NULL)")
    }

    // v2: колонка fx_done; все уже сохранённые сообщения помечаются как fx_done = 1.
    // v3: таблица подписей sigs.
    // v4: таблица sending (ход отправки из очереди).
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        // Steps are cumulative: a v1 database runs them all in order, ending at version 4.
        if (oldVersion < 2) {
            db.execSQL("ALTER TABLE msgs ADD COLUMN fx_done INTEGER NOT NULL DEFAULT 0")
            // Only rows stored before the upgrade get 1; rows added later take the default 0.
            db.execSQL("UPDATE msgs SET fx_done = 1")
        }
        if (oldVersion < 3) {
            // These statements use IF NOT EXISTS, so running them on a database that already has
            // the table does nothing.
            db.execSQL(SIGS)
        }
        if (oldVersion < 4) {
            db.execSQL(SENDING)
        }
    }

    // ── kv ────────────────────────────────────────────────────────────────────
    fun kv(k: String): String? =
        readableDatabase.rawQuery("SELECT v FROM kv WHERE k = ?", arrayOf(k)).use {
            if (it.moveToFirst()) it.getString(0) else null
        }

    fun putKv(k: String, v: String?) {
        // A null value deletes the key, because the v column is NOT NULL; kv then returns null for
        // it.
        if (v == null) writableDatabase.delete("kv", "k = ?", arrayOf(k))
        else writableDatabase.insertWithOnConflict("kv", null, ContentValues().apply {
            // CONFLICT_REPLACE overwrites an existing key instead of failing.
            put("k", k); put("v", v)
        }, SQLiteDatabase.CONFLICT_REPLACE)
    }

    // ── транзакция ────────────────────────────────────────────────────────────
    inline fun <T> tx(block: LocalDb.(SQLiteDatabase) -> T): T {
        val db = writableDatabase
        db.beginTransaction()
        // If the block throws, setTransactionSuccessful is skipped and endTransaction rolls every
        // write back.
        return try { val r = block(db); db.setTransactionSuccessful(); r } finally { db.endTransaction() }
    }

    /** Seals, in place, every value of [table].[column] that is still stored unsealed. */
    fun rewriteTagged(table: String, column: String) {
        val w = writableDatabase
        // Going by rowid lets the same UPDATE work on any table; the table and column names are
        // placed into the SQL text, not bound.
        w.rawQuery("SELECT rowid, $column FROM $table", null).use { c ->
            while (c.moveToNext()) if (!Vault.isSealed(c.getString(1)))
                w.execSQL("UPDATE $table SET $column = ? WHERE rowid = ?", arrayOf(Vault.sealTagged(c.getString(1)), c.getLong(0)))
        }
    }

    // ── запросы ───────────────────────────────────────────────────────────────
    fun <T> query(sql: String, args: Array<out Any?>, map: (Cursor) -> T): List<T> {
        // Each argument is bound as its toString text and null stays null, e.g. (5L, null) becomes
        // ("5", null).
        val r = readableDatabase.rawQuery(sql, args.map { it?.toString() }.toTypedArray())
        return r.use { c -> ArrayList<T>(c.count).apply { while (c.moveToNext()) add(map(c)) } }
    }

    /**
     * The vararg and array overloads would get the same JVM signature, so this one needs its own
     * JVM name.
     */
    @JvmName("queryArgs")
    fun <T> query(sql: String, vararg args: Any?, map: (Cursor) -> T): List<T> = query(sql, args, map)

    fun long(sql: String, vararg args: Any?): Long =
        readableDatabase.rawQuery(sql, args.map { it?.toString() }.toTypedArray()).use {
            // An empty result or a NULL first column yields 0, e.g. MAX(id) over an empty table.
            if (it.moveToFirst() && !it.isNull(0)) it.getLong(0) else 0L
        }
}
