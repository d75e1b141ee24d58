package com.example.leoncommunity.e2e

import android.content.ContentValues

/** Default initializer for a new row: adds no values. */
val EmptyRowInit: (ContentValues) -> Unit = {}
