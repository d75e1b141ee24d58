package com.example.leoncommunity.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.platform.LocalContext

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
                // Set before opening so the chat's ShareConsumer finds the share; only the first
                // picked chat receives it.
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
        if (pending == null || pending.first != contactId) return@LaunchedEffect
        // Cleared before sending so a later recomposition or revisit does not send the same share
        // again.
        ShareInbox.forChat = null
        val inc = pending.second
        // Картинки/видео — отдельной отправкой; остальное — как файлы.
        val (visuals, docs) = inc.uris.partition {
            val t = ShareInbox.mime(context, it)
            t.startsWith("image/") || t.startsWith("video/")
        }
        if (visuals.isNotEmpty()) {
            onSend(Outgoing.Visual(visuals, asFiles = true, caption = if (docs.isEmpty()) inc.text.orEmpty() else ""))
        }
        if (docs.isNotEmpty()) {
            onSend(Outgoing.Files(docs, zip = false))
        }
        // The text goes out separately only when nothing was attached, or when there are no
        // visuals to carry it as a caption.
        if (inc.uris.isEmpty() || (visuals.isEmpty() && inc.text != null)) {
            inc.text?.let { onText(it) }
        }
    }
}
