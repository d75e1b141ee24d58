/*
 * Carries content shared from other apps into one chat. read turns a send intent into incoming.
 * SharePicker shows a chat list while incoming is set, then moves the payload to forChat with the
 * chosen chat id. ShareConsumer, inside that chat, takes the payload out and sends it.
 */
package com.example.leoncommunity.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.IntentCompat

object ShareInbox {

    class Incoming(val uris: List<Uri>, val text: String?)

    /**
     * Set by read and cleared by SharePicker; because it is Compose state, changing it recomposes
     * its readers.
     */
    var incoming by mutableStateOf<Incoming?>(null)
    /**
     * Holds the chat id and its payload until ShareConsumer in that chat takes it.
     */
    var forChat by mutableStateOf<Pair<Long, Incoming>?>(null)

    /**
     * Returns true only if the intent held attachments or text; a null intent or any other action
     * gives false.
     */
    fun read(intent: Intent?): Boolean {
        intent ?: return false
        return when (intent.action) {
            Intent.ACTION_SEND -> {
                val one = IntentCompat.getParcelableExtra(
                    intent,
                    Intent.EXTRA_STREAM,
                    Uri::class.java
                )
                accept(listOfNotNull(one), intent.getStringExtra(Intent.EXTRA_TEXT))
            }

            Intent.ACTION_SEND_MULTIPLE -> {
                val many = IntentCompat.getParcelableArrayListExtra(
                    intent,
                    Intent.EXTRA_STREAM,
                    Uri::class.java
                ) ?: emptyList()
                accept(many, intent.getStringExtra(Intent.EXTRA_TEXT))
            }

            else -> false
        }
    }

    // Keeps at most 20 attachments and 4000 characters of non-blank text.
    private fun accept(uris: List<Uri>, text: String?): Boolean {
        val cleanText = text?.takeIf { it.isNotBlank() }?.take(4000)
        if (uris.isEmpty() && cleanText == null) return false
        incoming = Incoming(uris.take(20), cleanText)
        return true
    }

    fun mime(ctx: Context, uri: Uri): String =
        try { ctx.contentResolver.getType(uri) } catch (e: Exception) { null } ?: ""
}

/** Глобальная: ожидаем входящий шаринг → общий список чатов → выбор чата [onOpen]. */
@Composable
fun SharePicker(onOpen: (Long) -> Unit) {
    val inc = ShareInbox.incoming ?: return
    ForwardPicker(
        previewCount = inc.uris.size.coerceAtLeast(1),
        onDismiss = { ShareInbox.incoming = null },
        onPick = { ids ->
            ids.firstOrNull()?.let { id ->
                ShareInbox.forChat = id to inc
                onOpen(id)
            }
            ShareInbox.incoming = null
        },
    )
}

/** В переписке: дослать пришедшее в чат [contactId]. */
@Composable
fun ShareConsumer(
    contactId: Long,
    onSend: (Outgoing) -> Unit,
    onText: (String) -> Unit,
) {
    val pending = ShareInbox.forChat
    val context = LocalContext.current
    LaunchedEffect(pending, contactId) {
        // Clearing forChat before sending means reopening the chat does not send the same share
        // again.
        if (pending == null || pending.first != contactId) return@LaunchedEffect
        ShareInbox.forChat = null
        val inc = pending.second
        // Картинки/видео — отдельной отправкой; остальное — как файлы.
        val (visuals, docs) = inc.uris.partition {
            val t = ShareInbox.mime(context, it)
            t.startsWith("image/") || t.startsWith("video/")
        }
        if (visuals.isNotEmpty()) {
            onSend(Outgoing.Visual(visuals, compress = false, caption = inc.text.orEmpty()))
        }
        if (docs.isNotEmpty()) {
            onSend(Outgoing.Files(docs, music = false))
        }
        // Text is sent alone when there were no attachments, or when there were no visuals to
        // carry it as a caption. For example, a PDF plus text sends the file and then the text.
        if (inc.uris.isEmpty() || (visuals.isEmpty() && inc.text != null)) {
            inc.text?.let { onText(it) }
        }
    }
}
