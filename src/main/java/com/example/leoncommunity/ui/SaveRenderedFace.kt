/*
 * Suspends to store an Android bitmap through FaceFx.saveShown, with the candidate's long value
 * read at the moment of the call.
 */
package com.example.leoncommunity.ui

import android.content.Context
import android.graphics.Bitmap
import androidx.compose.runtime.MutableLongState
import com.example.leoncommunity.media.FaceFx

internal suspend fun saveRenderedFace(
    ctx: Context,
    out: Bitmap,
    candidate: MutableLongState
) {
    FaceFx.saveShown(ctx, candidate.longValue, out)
}
