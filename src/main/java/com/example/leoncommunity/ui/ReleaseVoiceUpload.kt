/*
 * Builds the callback run when a held voice file is finished: it uploads the file if still wanted,
 * otherwise deletes it.
 */
package com.example.leoncommunity.ui

import android.content.Context

import com.example.leoncommunity.data.Contact
import com.example.leoncommunity.data.Message

import java.io.File

import kotlin.Triple

/**
 * If Uploads no longer wants this id for peer, the file is discarded; a null length l falls back
 * to res.second.
 */
internal fun releaseVoiceUpload(peer: Long, id: Long, res: Triple<File, Long, List<Int>>, w: List<Int>, reply: Long?, ctx: Context, contact: Contact, onSent: (Message) -> Unit): (File, Long?) -> Unit = { f, l ->
    if (!Uploads.wanted(peer, id)) f.delete()
    else upload(ctx, contact, onSent, PendingUpload(id, "voice", f, l ?: res.second, w, replyTo = reply))
}
