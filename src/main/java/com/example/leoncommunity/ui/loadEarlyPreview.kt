package com.example.leoncommunity.ui

import android.content.Context
import android.net.Uri
import com.example.leoncommunity.media.Attachments

/** Builds the early preview for a picked attachment. */
private fun loadEarlyPreview(ctx: Context, uri: Uri): Attachments.Early = Attachments.earlyPreview(ctx, uri)
