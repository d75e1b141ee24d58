package com.example.leoncommunity.ui

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.ContentUris
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.os.Build
import android.os.CancellationSignal
import android.os.Looper
import android.provider.ContactsContract
import android.provider.MediaStore
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Android
import androidx.compose.material.icons.filled.AudioFile
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Contacts
import androidx.compose.material.icons.filled.InsertDriveFile
import androidx.compose.material.icons.filled.MyLocation
import androidx.compose.material.icons.filled.PhotoCamera
import androidx.compose.material.icons.filled.PhotoLibrary
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Save
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.leoncommunity.data.Api
import com.example.leoncommunity.data.Contact
import com.example.leoncommunity.data.Message
import com.example.leoncommunity.data.userMessage
import com.example.leoncommunity.media.Apps
import com.example.leoncommunity.media.Picked
import com.example.leoncommunity.ui.theme.emerald
import com.example.leoncommunity.ui.theme.emeraldInk
import com.example.leoncommunity.ui.theme.surface
import com.example.leoncommunity.ui.theme.textMuted
import com.example.leoncommunity.ui.theme.textPrimary
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import org.json.JSONObject

/**
 * The attach sheet over the chat: the tab chosen in [AttachTabsContent] — the gallery (with the
 * in-app camera's tile), files, music and apps, my location, a contact — and the system pickers
 * behind [AttachPickers]. What is chosen goes to [onSend]; [onCamera] opens the in-app camera.
 */
@Composable
internal fun AttachSheet(contact: Contact, onDismiss: () -> Unit, onCamera: () -> Unit, screenCam: (() -> Unit)?, onSend: (Outgoing) -> Unit) {
    val ctx = LocalContext.current
    val tab = remember { mutableStateOf("gallery") }
    val send: (Outgoing) -> Unit = { o -> onDismiss(); onSend(o) }
    val files = rememberLauncherForActivityResult(ActivityResultContracts.OpenMultipleDocuments()) { uris ->
        if (uris.isNotEmpty()) send(Outgoing.Files(uris, music = false))
    }
    val music = rememberLauncherForActivityResult(ActivityResultContracts.OpenMultipleDocuments()) { uris ->
        if (uris.isNotEmpty()) send(Outgoing.Files(uris, music = true))
    }
    val visual = rememberLauncherForActivityResult(ActivityResultContracts.PickMultipleVisualMedia(20)) { uris ->
        if (uris.isNotEmpty()) send(Outgoing.Visual(uris, true, ""))
    }
    val asFiles = rememberLauncherForActivityResult(ActivityResultContracts.PickMultipleVisualMedia(20)) { uris ->
        if (uris.isNotEmpty()) send(Outgoing.Files(uris, music = false))
    }
    val phone = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { r ->
        val uri = r.data?.data
        if (r.resultCode == Activity.RESULT_OK && uri != null) phoneContact(ctx, uri)?.let(send)
    }
    val pickers = remember {
        AttachPickers(
            albums = { video, _ ->
                visual.launch(PickVisualMediaRequest(if (video) ActivityResultContracts.PickVisualMedia.VideoOnly else ActivityResultContracts.PickVisualMedia.ImageOnly))
            },
            camera = onCamera,
            files = { files.launch(arrayOf("*/*")) },
            music = { music.launch(arrayOf("audio/*")) },
            galleryAsFiles = { asFiles.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageAndVideo)) },
            phoneContact = { phone.launch(Intent(Intent.ACTION_PICK, ContactsContract.CommonDataKinds.Phone.CONTENT_URI)) },
        ).also { it.screenCam = screenCam }
    }
    val tabs = remember { AttachTabsContent(tab, pickers, onDismiss) }
    BackHandler(onBack = onDismiss)
    Box(
        Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.45f))
            .clickable(remember { MutableInteractionSource() }, null, onClick = onDismiss),
        contentAlignment = Alignment.BottomCenter,
    ) {
        Column(
            Modifier.fillMaxWidth().clip(RoundedCornerShape(topStart = 22.dp, topEnd = 22.dp)).background(surface)
                .clickable(remember { MutableInteractionSource() }, null) {},
        ) {
            Box(Modifier.fillMaxWidth().height(360.dp)) {
                when (tab.value) {
                    "gallery" -> GalleryTab(pickers, onDismiss, send)
                    "file" -> FileTab(pickers, send)
                    "location" -> LocationTab(send)
                    "contact" -> ContactTab(contact, pickers, send)
                }
            }
            AnimatedVisibility(true) { tabs(this) }
        }
    }
}

/** One tab of the attach sheet's bottom row. */
@Composable
internal fun AttachTab(icon: ImageVector, label: String, color: Color, selected: Boolean, onClick: () -> Unit) {
    Column(Modifier.clip(RoundedCornerShape(12.dp)).clickable(onClick = onClick).padding(6.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        Box(Modifier.size(44.dp).clip(CircleShape).background(if (selected) color else color.copy(alpha = 0.18f)), contentAlignment = Alignment.Center) {
            Icon(icon, null, Modifier.size(22.dp), tint = if (selected) Color.White else color)
        }
        Text(label, color = if (selected) textPrimary else textMuted, fontSize = 12.sp)
    }
}

// ---------------- gallery ----------------

/** The phone's photos and videos, newest first (at most [limit]). */
internal fun loadGallery(ctx: Context, limit: Int = 300): List<GalleryItem> = try {
    val col = MediaStore.Files.getContentUri("external")
    val type = MediaStore.Files.FileColumns.MEDIA_TYPE
    ctx.contentResolver.query(
        col, arrayOf(MediaStore.Files.FileColumns._ID, type, MediaStore.Video.VideoColumns.DURATION),
        "$type IN (${MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE}, ${MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO})", null,
        MediaStore.Files.FileColumns.DATE_ADDED + " DESC",
    )?.use { c ->
        val out = ArrayList<GalleryItem>()
        while (c.moveToNext() && out.size < limit) {
            val video = c.getInt(1) == MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO
            val base = if (video) MediaStore.Video.Media.EXTERNAL_CONTENT_URI else MediaStore.Images.Media.EXTERNAL_CONTENT_URI
            out += GalleryItem(ContentUris.withAppendedId(base, c.getLong(0)), video, if (c.isNull(2)) 0L else c.getLong(2))
        }
        out
    } ?: emptyList()
} catch (_: Exception) {
    emptyList()
}

private fun galleryPermissions() =
    if (Build.VERSION.SDK_INT >= 33) arrayOf(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO)
    else arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE)

/** The gallery grid (the camera first); chosen items go as an album with one caption, compressed
 *  unless that is switched off. */
@Composable
private fun GalleryTab(pickers: AttachPickers, close: () -> Unit, send: (Outgoing) -> Unit) {
    val ctx = LocalContext.current
    val granted = remember { mutableStateOf(galleryPermissions().all { ctx.checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED }) }
    val ask = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { r -> granted.value = r.values.any { it } }
    LaunchedEffect(Unit) { if (!granted.value) ask.launch(galleryPermissions()) }
    val items by produceState(emptyList<GalleryItem>(), granted.value) {
        if (granted.value) value = withContext(Dispatchers.IO) { loadGallery(ctx) }
    }
    val selected = remember { mutableStateOf<List<Uri>>(emptyList()) }
    val compress = remember { mutableStateOf(true) }
    val cap = rememberCaptionState()
    val focus = remember { FocusRequester() }
    Column(Modifier.fillMaxSize()) {
        LazyVerticalGrid(GridCells.Fixed(3), Modifier.weight(1f).padding(2.dp)) {
            item(key = "camera") { GalleryTabCameraItem(pickers, close) }
            items(items.size, key = { GalleryItemUriKey(items[it]) }) { i -> GalleryTabItemContent(items, i, selected) }
        }
        if (selected.value.isNotEmpty()) Row(Modifier.fillMaxWidth().padding(6.dp), verticalAlignment = Alignment.CenterVertically) {
            TextField(cap.value, { cap.value = it }, Modifier.weight(1f).focusRequester(focus), placeholder = { Text("Add a caption", color = textMuted) },
                singleLine = true, interactionSource = rememberCaptionTaps(cap))
            CaptionEmojiButton(cap, focus, textMuted)
            TextButton(onClick = { compress.value = !compress.value }) { Text(if (compress.value) "Compressed" else "Original", color = textMuted, fontSize = 12.sp) }
            TextButton(onClick = SendVisualAction(send, cap, selected, compress)) { Text("Send ${selected.value.size}", color = emerald, fontWeight = FontWeight.SemiBold) }
        }
        if (selected.value.isNotEmpty()) CaptionEmojiPanel(cap)
    }
}

/** The tile that opens the in-app camera. */
@Composable
internal fun CameraTile(onClick: () -> Unit) {
    Box(Modifier.padding(2.dp).aspectRatio(1f).clip(RoundedCornerShape(6.dp)).background(Color.DarkGray).clickable(onClick = onClick), contentAlignment = Alignment.Center) {
        Icon(Icons.Filled.PhotoCamera, "Camera", Modifier.size(34.dp), tint = Color.White)
    }
}

/** One photo or video of the gallery; [pos] is its place in the selection (-1: not chosen). */
@Composable
internal fun GalleryCell(item: GalleryItem, pos: Int, onClick: () -> Unit) {
    val ctx = LocalContext.current
    val thumb by produceState<ImageBitmap?>(null, item.uri) { value = withContext(Dispatchers.IO) { galleryThumb(ctx, item, 240) } }
    val label = (if (item.video) "Video" else "Photo") + if (pos >= 0) ", chosen ${pos + 1}" else ""
    Box(
        Modifier.padding(2.dp).aspectRatio(1f).clip(RoundedCornerShape(6.dp)).background(Color.DarkGray)
            .border(if (pos >= 0) 3.dp else 0.dp, if (pos >= 0) emerald else Color.Transparent, RoundedCornerShape(6.dp))
            .clickable(onClick = onClick).semantics { contentDescription = label },
    ) {
        thumb?.let { Image(it, null, Modifier.fillMaxSize(), contentScale = ContentScale.Crop) }
        if (item.video) Icon(Icons.Filled.PlayArrow, null, Modifier.align(Alignment.Center), tint = Color.White)
        if (pos >= 0) Text("${pos + 1}", Modifier.align(Alignment.TopEnd).padding(4.dp).clip(CircleShape).background(emerald).padding(horizontal = 6.dp),
            color = emeraldInk, fontSize = 12.sp)
    }
}

private fun galleryThumb(ctx: Context, item: GalleryItem, px: Int): ImageBitmap? = try {
    if (item.video) {
        val r = android.media.MediaMetadataRetriever()
        try { r.setDataSource(ctx, item.uri); r.getFrameAtTime(0L)?.asImageBitmap() } finally { r.release() }
    } else {
        val b = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        ctx.contentResolver.openInputStream(item.uri)?.use { BitmapFactory.decodeStream(it, null, b) }
        var s = 1
        while (b.outWidth / (s * 2) >= px && b.outHeight / (s * 2) >= px) s *= 2
        ctx.contentResolver.openInputStream(item.uri)?.use { BitmapFactory.decodeStream(it, null, BitmapFactory.Options().apply { inSampleSize = s }) }?.asImageBitmap()
    }
} catch (_: Exception) {
    null
}

// ---------------- files and apps ----------------

/** Files, music, gallery items as files, and the installed apps. */
@Composable
private fun FileTab(pickers: AttachPickers, send: (Outgoing) -> Unit) {
    val ctx = LocalContext.current
    val apps by produceState(emptyList<Apps.App>()) { value = withContext(Dispatchers.IO) { appList(ctx) } }
    LazyColumn(Modifier.fillMaxSize()) {
        item { SheetRow(Icons.Filled.InsertDriveFile, "Choose a file", null, pickers.files) }
        item { SheetRow(Icons.Filled.AudioFile, "Music", null, pickers.music) }
        item { SheetRow(Icons.Filled.PhotoLibrary, "Gallery as files", "Sent as they are, not compressed", pickers.galleryAsFiles) }
        item { Text("Apps", Modifier.padding(start = 16.dp, top = 10.dp), color = textMuted, fontSize = 13.sp) }
        items(apps, key = PkgSelector) { a ->
            SheetRow(Icons.Filled.Android, a.label, formatBytes(a.bytes) + if (a.split) " · .apks" else "",
                PickAction({ pkg -> send(Outgoing.AppPackage(pkg)) }, a)::pick)
        }
    }
}

@Composable
private fun SheetRow(icon: ImageVector, title: String, sub: String?, onClick: () -> Unit) {
    Row(Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 16.dp, vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
        Icon(icon, null, Modifier.size(26.dp), tint = emerald)
        Column(Modifier.padding(start = 14.dp)) {
            Text(title, color = textPrimary, fontSize = 15.sp)
            if (!sub.isNullOrEmpty()) Text(sub, color = textMuted, fontSize = 12.sp)
        }
    }
}

// ---------------- location ----------------

/** Sends where the phone is now, once asked for (the permission is asked first). */
@Composable
private fun LocationTab(send: (Outgoing) -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val status = remember { mutableStateOf<String?>(null) }
    val locate = {
        status.value = "Finding you…"
        scope.launch {
            try {
                val l = currentLocation(ctx)
                send(Outgoing.Place(l.latitude, l.longitude, if (l.hasAccuracy()) l.accuracy else null))
            } catch (e: Exception) {
                if (e is CancellationException && e !is kotlinx.coroutines.TimeoutCancellationException) throw e
                status.value = "Couldn't find your location"
            }
        }
    }
    val ask = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { r ->
        if (r.values.any { it }) locate() else status.value = "Location permission is needed"
    }
    Column(Modifier.fillMaxSize(), horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.Center) {
        SheetRow(Icons.Filled.MyLocation, "Send my location", status.value) {
            val perms = arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
            if (perms.any { ctx.checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED }) locate() else ask.launch(perms)
        }
    }
}

/** One fresh fix from GPS when it is on, else from the network (30 s at most). */
@SuppressLint("MissingPermission")
internal suspend fun currentLocation(ctx: Context): Location = withTimeout(30_000) {
    suspendCancellableCoroutine { cont ->
        val lm = ctx.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        val provider = if (lm.isProviderEnabled(LocationManager.GPS_PROVIDER)) LocationManager.GPS_PROVIDER else LocationManager.NETWORK_PROVIDER
        if (Build.VERSION.SDK_INT >= 30) {
            val cancel = CancellationSignal()
            cont.invokeOnCancellation { cancel.cancel() }
            lm.getCurrentLocation(provider, cancel, ctx.mainExecutor, LocationConsumer(cont))
        } else {
            val l = LocationListenerOnce(cont)
            cont.invokeOnCancellation { lm.removeUpdates(l) }
            @Suppress("DEPRECATION")
            lm.requestSingleUpdate(provider, l, Looper.getMainLooper())
        }
    }
}

// ---------------- contacts ----------------

/** A phone contact (the system picker) or someone I chat with on Leon Community. */
@Composable
private fun ContactTab(contact: Contact, pickers: AttachPickers, send: (Outgoing) -> Unit) {
    val ctx = LocalContext.current
    val people by produceState(emptyList<Contact>()) {
        value = try { Api.contacts(ctx, network = false).filter { !it.saved && it.id != contact.id && it.id != Api.myId(ctx) } } catch (_: Exception) { emptyList() }
    }
    LazyColumn(Modifier.fillMaxSize()) {
        item { SheetRow(Icons.Filled.Contacts, "Phone contact", null, pickers.phoneContact) }
        item { Text("On Leon Community", Modifier.padding(start = 16.dp, top = 10.dp), color = textMuted, fontSize = 13.sp) }
        items(people, key = { it.id }) { p ->
            Row(Modifier.fillMaxWidth().clickable { send(Outgoing.LeonContact(p.id)) }.padding(horizontal = 16.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                Avatar(p.name, p.initials, p.color, p.avatar, 36.dp)
                Column(Modifier.padding(start = 12.dp)) {
                    Text(p.name, color = textPrimary, fontSize = 15.sp)
                    Text("@" + p.username, color = textMuted, fontSize = 12.sp)
                }
            }
        }
    }
}

/** The name and number of the phone entry the contact picker returned. */
private fun phoneContact(ctx: Context, uri: Uri): Outgoing.PhoneContact? = try {
    val p = ContactsContract.CommonDataKinds.Phone.NUMBER
    ctx.contentResolver.query(uri, arrayOf(ContactsContract.Contacts.DISPLAY_NAME, p), null, null, null)?.use { c ->
        if (c.moveToFirst()) Outgoing.PhoneContact(c.getString(0).orEmpty(), c.getString(1).orEmpty()) else null
    }
} catch (_: Exception) {
    null
}

// ---------------- sending ----------------

/**
 * Sends what the attach sheet (or the camera) gave to [contact]'s chat: locations and contacts at
 * once; photos, videos, files and apps are made ready here (compressed or copied under the cap)
 * and then uploaded with a pending row each. A file that can't be made ready shows in [error].
 */
internal fun threadScreenUpload(
    ctx: Context, contact: Contact, o: Outgoing, onSent: (Message) -> Unit, error: MutableState<String?>,
) {
    Uploads.scope.launch {
        try {
            when (o) {
                is Outgoing.Place -> Api.sendLocation(ctx, contact.id, o.lat, o.lng, o.accuracy)
                is Outgoing.PhoneContact -> Api.sendContact(ctx, contact.id, name = o.name, phone = o.phone)
                is Outgoing.LeonContact -> Api.sendContact(ctx, contact.id, leonUserId = o.userId)
                else -> null
            }?.let { m -> withContext(Dispatchers.Main) { onSent(m) } }
            val ready: List<Pair<String, Picked>> = when (o) {
                is Outgoing.Visual -> o.uris.map { pickForSend(ctx, it, o) }
                is Outgoing.Files -> o.uris.map { (if (o.music) "audio" else "file") to copyOriginalCapped(ctx, it) }
                is Outgoing.AppPackage -> listOf("file" to exportAppPackage(ctx, o))
                else -> emptyList()
            }
            val caption = (o as? Outgoing.Visual)?.caption?.trim()?.takeIf { it.isNotEmpty() }
            val group = if (o is Outgoing.Visual && ready.size > 1) "g${newLocalId()}" else null
            ready.forEachIndexed { i, (kind, p) ->
                val size = if (kind == "photo") BitmapFactory.Options().apply { inJustDecodeBounds = true }
                    .also { BitmapFactory.decodeFile(p.file.path, it) }.let { it.outWidth to it.outHeight } else null
                upload(ctx, contact, onSent, PendingUpload(newLocalId(), kind, p.file, null, emptyList(), name = p.name, mime = p.mime,
                    width = size?.first, height = size?.second, caption = caption.takeIf { i == 0 }, group = group))
            }
        } catch (e: Exception) {
            if (e is CancellationException) throw e
            withContext(Dispatchers.Main) { error.value = e.userMessage("Couldn't send") }
        }
    }
}

// ---------------- what was sent ----------------

/** A photo or video in its bubble: the picture once here (it is fetched on sight); a tap opens it. */
@Composable
internal fun VisualContent(m: Message, onOpen: () -> Unit, onLong: () -> Unit) {
    val media = rememberMedia(m.media, true)
    val thumb by produceState<ImageBitmap?>(null, media.file) {
        value = media.file?.let { f -> withContext(Dispatchers.IO) { loadFileBitmap(m.kind == "video", f, 720)?.asImageBitmap() } }
    }
    val ratio = if ((m.width ?: 0) > 0 && (m.height ?: 0) > 0) (m.width!!.toFloat() / m.height!!).coerceIn(0.5f, 2f) else 4f / 3
    Box(
        Modifier.width(240.dp).aspectRatio(ratio).clip(RoundedCornerShape(10.dp)).background(Color.Black.copy(alpha = 0.2f))
            .hackerReveal("media${m.id}", !m.mine && !m.fxDone, m.media.takeIf { HackerFx.waitsForDownload(m) }, m.id)
            .semantics { contentDescription = if (m.kind == "video") "Video" else "Photo" }
            .pointerInput(m.id, media.file) {
                if (m.kind == "video") detectTapGestures(onTap = VideoContentOpen(media, onOpen), onLongPress = VideoContentLongPress(onLong))
                else detectTapGestures(onTap = PhotoContentOpen(media, onOpen), onLongPress = PhotoContentLongPress(onLong))
            },
        contentAlignment = Alignment.Center,
    ) {
        thumb?.let { Image(it, null, Modifier.fillMaxSize(), contentScale = ContentScale.Crop) }
        if (m.kind == "video") Icon(Icons.Filled.PlayArrow, null, Modifier.size(40.dp).clip(CircleShape).background(Color.Black.copy(alpha = 0.4f)), tint = Color.White)
        media.progress?.let { Text("${(it * 100).toInt()}%", color = Color.White, fontSize = 12.sp) }
        if (media.failed) Text("Couldn't load", color = Color.White, fontSize = 12.sp)
    }
}

/** A shared location: the map around it; a tap opens it in a maps app. */
@Composable
internal fun LocationContent(m: Message, onLong: () -> Unit) {
    val ctx = LocalContext.current
    val o = remember(m.body) { runCatching { JSONObject(m.body ?: "") }.getOrNull() ?: JSONObject() }
    val lat = o.optDouble("lat"); val lng = o.optDouble("lng")
    val map = rememberMapTile(lat, lng, 15)
    Box(
        Modifier.width(240.dp).height(138.dp).clip(RoundedCornerShape(10.dp)).background(Color.Gray.copy(alpha = 0.3f))
            .semantics { contentDescription = if (map != null) "Map of the location" else "Location" }
            .pointerInput(m.id) { detectTapGestures(onTap = LocationContentOpen(lat, lng, ctx), onLongPress = LocationContentLongPress(onLong)) },
        contentAlignment = Alignment.Center,
    ) {
        map?.let { MapTileImage(it) }
        Icon(Icons.Filled.MyLocation, null, tint = Color(0xFFE53935))
    }
    Text("%.5f, %.5f".format(lat, lng), color = textMuted, fontSize = 12.sp)
}

/** A photo or video opened from its bubble, over the chat, paging over [items] (the chat's photos
 *  and videos): save it to the gallery, share it, close. */
@OptIn(androidx.compose.foundation.ExperimentalFoundationApi::class)
@Composable
internal fun MediaViewer(m: Message, items: List<Message>, onClose: () -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    BackHandler(onBack = onClose)
    val live = rememberUpdatedState(items)
    val pager = androidx.compose.foundation.pager.rememberPagerState(items.indexOfFirst { it.id == m.id }.coerceAtLeast(0)) { live.value.size }
    // The page on screen; the tapped one while the list is not in yet.
    val shown = live.value.getOrNull(pager.currentPage) ?: m
    val file by produceState<java.io.File?>(null, shown.media) { value = try { Api.mediaFile(ctx, shown.media!!) } catch (_: Exception) { null } }
    val dragY = remember(m) { androidx.compose.animation.core.Animatable(0f) }
    val chrome = remember(m) { mutableStateOf(true) }
    val page = remember(m) { MediaViewerPageContent(live, pager, { it.fileName ?: "" }, onClose, dragY, chrome) }
    Box(Modifier.fillMaxSize().background(Color.Black).clickable(remember { MutableInteractionSource() }, null) {}) {
        androidx.compose.foundation.pager.HorizontalPager(pager, Modifier.fillMaxSize(), key = MediaViewerPageKey(live)) { page(this, it) }
        if (shown.kind != "video" && chrome.value) Row(Modifier.fillMaxWidth().padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onClose) { Icon(Icons.Filled.Close, "Close", tint = Color.White) }
            Text((shown.fileName ?: "") + page.counter(pager.currentPage), Modifier.weight(1f), color = Color.White, fontSize = 14.sp)
            file?.let { f ->
                IconButton(onClick = PhotoShareAction(ctx, f, shown)) { Icon(Icons.Filled.Share, "Share", tint = Color.White) }
                IconButton(onClick = if (shown.kind == "video") ({ scope.launch { saveVideoToGallery(ctx, f, shown) }; Unit }) else PhotoSaveAction(scope, ctx, f, shown)) {
                    Icon(Icons.Filled.Save, "Save to gallery", tint = Color.White)
                }
            }
        }
    }
}
