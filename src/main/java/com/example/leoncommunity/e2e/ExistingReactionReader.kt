package com.example.leoncommunity.e2e

import android.database.Cursor

/**
 * Reads the current emoji from a reaction row, if any.
 */
val ExistingReactionReader: (Cursor) -> String = { it.getString(0) }
