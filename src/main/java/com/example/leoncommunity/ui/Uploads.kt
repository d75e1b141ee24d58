package com.example.leoncommunity.ui

import android.content.Context
import androidx.compose.runtime.mutableStateMapOf
import com.example.leoncommunity.data.Api
import com.example.leoncommunity.data.Contact
import com.example.leoncommunity.data.Message
import com.example.leoncommunity.data.userMessage
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The uploads of this process, per chat: what is in flight, waiting or failed shows in the thread
 * as pending rows until its message is stored. They outlive the chat screen.
 */
internal object Uploads {
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val pending = mutableStateMapOf<Long, List<PendingUpload>>()
    private val jobs = ConcurrentHashMap<Long, Job>()

    /** The uploads of chat [peer], oldest first. */
    fun of(peer: Long): List<PendingUpload> = pending[peer].orEmpty()

    internal fun put(peer: Long, p: PendingUpload) = synchronized(this) {
        pending[peer] = of(peer).filter { it.localId != p.localId } + p
    }

    internal fun update(peer: Long, localId: Long, change: (PendingUpload) -> PendingUpload) = synchronized(this) {
        // An upload cancelled meanwhile is not brought back.
        if (of(peer).any { it.localId == localId }) pending[peer] = of(peer).map { if (it.localId == localId) change(it) else it }
    }

    internal fun remove(peer: Long, localId: Long) = synchronized(this) {
        pending[peer] = of(peer).filter { it.localId != localId }
    }

    internal fun track(localId: Long, job: Job) { jobs[localId] = job }

    private val dropped = ConcurrentHashMap.newKeySet<Long>()

    /** Shows [p] as a row held back while it is made ready; it is sent once [wanted] says so. */
    internal fun holding(peer: Long, p: PendingUpload) = put(peer, p)

    /** Whether upload [localId] is still to be sent: its row was not cancelled meanwhile. */
    internal fun wanted(peer: Long, localId: Long): Boolean = localId !in dropped

    /** Stops the upload and drops its row. */
    fun cancel(peer: Long, localId: Long) {
        jobs.remove(localId)?.cancel()
        dropped += localId
        remove(peer, localId)
    }
}

private val lastLocalId = AtomicLong(System.currentTimeMillis())

/** A fresh id for an upload of this process. */
internal fun newLocalId(): Long = lastLocalId.incrementAndGet()

/** Uploads [p] to [contact]'s chat (again, after a failure): its row shows the progress, and
 *  [onSent] gets the stored message on the main thread. A failure leaves the row, marked failed. */
internal fun upload(ctx: Context, contact: Contact, onSent: (Message) -> Unit, p: PendingUpload) {
    val peer = contact.id
    // The job is known before its row shows, so the row's cancel always reaches it.
    val job = Uploads.scope.launch(start = CoroutineStart.LAZY) {
        try {
            val m = Api.sendMedia(
                ctx, peer, p.kind, p.file, p.durationMs, p.waveform,
                // A cancelled upload stops at its next step (a blocking transfer can't be cut short).
                { f -> ensureActive(); Uploads.update(peer, p.localId) { it.copy(progress = f) } },
                p.mime, p.name, p.caption, p.width, p.height, p.replyTo, p.group,
                onWaiting = { w -> Uploads.update(peer, p.localId) { it.copy(waiting = w) } },
            )
            Uploads.remove(peer, p.localId)
            withContext(Dispatchers.Main) { onSent(m) }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Uploads.update(peer, p.localId) { it.copy(failed = true, waiting = false, error = e.userMessage("Couldn't send")) }
        }
    }
    Uploads.track(p.localId, job)
    Uploads.put(peer, p.copy(progress = 0f, failed = false, waiting = false, error = null))
    job.start()
}
