/*
 * Suspends to load the face bitmap that FaceFx.shown returns for this context, which may be null.
 */
package com.example.leoncommunity.ui

import android.content.Context
import android.graphics.Bitmap
import com.example.leoncommunity.media.FaceFx

internal suspend fun loadShownFace(ctx: Context): Bitmap? = FaceFx.shown(ctx)
