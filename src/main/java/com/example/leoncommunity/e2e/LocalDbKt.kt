package com.example.leoncommunity.e2e

import android.database.Cursor

// ── курсор → значение ────────────────────────────────────────────────────────
fun Cursor.str(col: String): String? { val i = getColumnIndex(col); return if (i < 0 || isNull(i)) null else getString(i) }
/**
 * A missing column and an SQL NULL both give null.
 */
fun Cursor.lng(col: String): Long? { val i = getColumnIndex(col); return if (i < 0 || isNull(i)) null else getLong(i) }
fun Cursor.int_(col: String): Int? { val i = getColumnIndex(col); return if (i < 0 || isNull(i)) null else getInt(i) }
/**
 * A missing column or NULL counts as false.
 */
fun Cursor.bool(col: String): Boolean = (int_(col) ?: 0) != 0

// The same, called as str(c, "col"); the JVM names differ from the extensions' ones.
@JvmName("strOf") fun str(c: Cursor, col: String): String? = c.str(col)
@JvmName("lngOf") fun lng(c: Cursor, col: String): Long? = c.lng(col)
@JvmName("boolOf") fun bool(c: Cursor, col: String): Boolean = c.bool(col)
