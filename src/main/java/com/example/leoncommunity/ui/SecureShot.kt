package com.example.leoncommunity.ui

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.graphics.Canvas
import android.media.MediaActionSound
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.view.PixelCopy
import android.widget.Toast
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.core.content.FileProvider
import com.example.leoncommunity.MainActivity
import com.example.leoncommunity.live.AppState
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlin.coroutines.resume

// Plovoucí tlačítko pro snímek obrazovky s odesláním do chatu.
// Stav (zapnuto, nápověda, sbalení, pozice) se drží v SharedPreferences.
object SecureShot {
    private const val PREF = "shot_button"
    var enabled by mutableStateOf(true); private set
    // nápověda už zobrazena / tlačítko sbalené
    var hintSeen by mutableStateOf(false); private set
    var collapsed by mutableStateOf(false); private set
    /**
     * Assigning y does not persist it. Call saveY to store the value.
     */
    var y by mutableFloatStateOf(0.42f)   // vertikální pozice tlačítka

    fun load(ctx: Context) {
        val p = prefs(ctx)
        // This key must stay equal to PREF, which set writes.
        enabled = p.getBoolean("shot_button", true)
        hintSeen = p.getBoolean("shot_hint", false)
        collapsed = p.getBoolean("shot_collapsed", false)
        y = p.getFloat("shot_y", 0.42f)
    }

    fun set(ctx: Context, on: Boolean) {
        enabled = on
        prefs(ctx).edit().putBoolean(PREF, on).apply()
    }

    fun setCollapsed(ctx: Context, on: Boolean) {
        collapsed = on
        prefs(ctx).edit().putBoolean("shot_collapsed", on).apply()
    }

    fun seenHint(ctx: Context) {
        hintSeen = true
        prefs(ctx).edit().putBoolean("shot_hint", true).apply()
    }

    fun saveY(ctx: Context) {
        prefs(ctx).edit().putFloat("shot_y", y).apply()
    }

    private fun prefs(ctx: Context): SharedPreferences =
        ctx.getSharedPreferences("leon_community_ui", Context.MODE_PRIVATE)

    // Pořídí bitmapu celého okna přes PixelCopy (API 26+); jinak, nebo když kopie
    // selže, vykreslením decorView. Null, pokud okno nemá rozměry nebo kreslení selže.
    suspend fun capture(activity: Activity): Bitmap? {
        val root = activity.window.decorView
        // Bitmap.createBitmap throws on zero width or height, hence this check first.
        if (root.width <= 0 || root.height <= 0) return null
        val bmp = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The PixelCopy callback runs on the main looper. Any failure resumes with false, and
            // capture then falls back to drawing decorView.
            val ok = suspendCancellableCoroutine<Boolean> { cont ->
                try {
                    PixelCopy.request(
                        activity.window, bmp, { r -> cont.resume(r == PixelCopy.SUCCESS) },
                        Handler(Looper.getMainLooper())
                    )
                } catch (_: Exception) { cont.resume(false) }
            }
            if (ok) return bmp
        }
        try {
            root.draw(Canvas(bmp))
            return bmp
        } catch (_: Exception) { return null }
    }

    // Uloží bitmapu jako PNG do cache/camera a vrátí soubor; předtím smaže snímky
    // shot_* starší než hodinu. Null = uložení selhalo.
    suspend fun keep(ctx: Context, bmp: Bitmap): File? = withContext(Dispatchers.IO) {
        val dir = File(ctx.cacheDir, "camera").apply { mkdirs() }
        dir.listFiles { f ->
            f.name.startsWith("shot_") && System.currentTimeMillis() - f.lastModified() > 60 * 60_000L
        }?.forEach { it.delete() }
        // The shot_ prefix is what the cleanup and forget match on.
        val file = File(dir, "shot_${System.currentTimeMillis()}.png")
        try {
            file.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
            file
        } catch (_: Exception) { file.delete(); null }
    }

    // Smaže snímky shot_* z cache/camera, na které ukazují URI našeho FileProvideru.
    fun forget(ctx: Context, uris: List<Uri>) {
        for (uri in uris) {
            val segs = uri.pathSegments
            // The URI must carry the same authority that send uses and be exactly camera/<name>
            // with the shot_ prefix, so only files written by keep get deleted.
            if (uri.authority != "${ctx.packageName}.files" || segs.size != 2 || segs[0] != "camera") continue
            if (!segs[1].startsWith("shot_")) continue
            File(File(ctx.cacheDir, "camera"), segs[1]).delete()
        }
    }

    // Předá uložený snímek do ShareInbox — pro chat `chat`, nebo obecně bez chatu.
    fun send(ctx: Context, activity: Activity?, file: File, chat: Long?) {
        val uri = FileProvider.getUriForFile(ctx, "${ctx.packageName}.files", file)
        val incoming = ShareInbox.Incoming(listOf(uri), null)
        if (chat != null) ShareInbox.forChat = chat to incoming
        else ShareInbox.incoming = incoming
        // Mimo MainActivity ji přeneseme na popředí.
        if (activity !is MainActivity)
            (activity ?: ctx).startActivity(
                Intent(ctx, MainActivity::class.java)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
            )
    }
}

/** The dark glass behind the tab's handle (as the editor's panels). */
internal val Glass = Color(0xEE040A08)

/**
 * The tab's shot: closes the menu and hides the tab, captures the window once the tab is gone
 * from it, then brings the tab back with the shutter sound and a flash. The picture is kept in the
 * app (SecureShot.keep) and opened in [shot], for the chat open on screen, if any ([shotChat]).
 */
internal fun takeSecureShot(
    scope: CoroutineScope,
    menu: MutableState<Boolean>,
    activity: Activity,
    ctx: Context,
    shutter: MediaActionSound,
    hidden: MutableState<Boolean>,
    flash: MutableIntState,
    shotChat: MutableState<Long?>,
    shot: MutableState<Pair<File, ImageBitmap>?>,
) {
    menu.value = false
    hidden.value = true
    scope.launch {
        // Two frames: the first recomposes without the tab, the second has drawn that.
        repeat(2) { withFrameNanos { } }
        val bmp = try { SecureShot.capture(activity) } finally { hidden.value = false }
        val file = bmp?.let { SecureShot.keep(ctx, it) }
        if (bmp == null || file == null) {
            Toast.makeText(ctx, "Couldn't take the screenshot", Toast.LENGTH_SHORT).show()
            return@launch
        }
        try { shutter.play(MediaActionSound.SHUTTER_CLICK) } catch (_: Exception) {}
        flash.intValue += 1
        shotChat.value = AppState.openThreadId
        shot.value = file to bmp.asImageBitmap()
    }
}
