/*
 * Shares a message's file through Attachments.share, passing the message's MIME type and file
 * name, as a no-argument click action.
 */
package com.example.leoncommunity.ui

import android.content.Context
import com.example.leoncommunity.data.Message
import com.example.leoncommunity.media.Attachments
import java.io.File

internal class PhotoShareAction(
    private val ctx: Context,
    private val file: File,
    private val m: Message,
) : () -> Unit {
    override fun invoke() = Attachments.share(ctx, file, m.mime, m.fileName)
}
