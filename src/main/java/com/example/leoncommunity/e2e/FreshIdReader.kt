package com.example.leoncommunity.e2e

import android.database.Cursor

/** Reads the id in column 0. */
val FreshIdReader: (Cursor) -> Long = { it.getLong(0) }
