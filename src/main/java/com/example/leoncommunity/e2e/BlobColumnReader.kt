package com.example.leoncommunity.e2e

import android.database.Cursor

/** Reads the `blob` column of a row. */
val BlobColumnReader: (Cursor) -> String? = { c -> c.str("blob") }
