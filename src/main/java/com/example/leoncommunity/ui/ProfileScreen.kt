/*
 * Shows the user's profile and lets them edit it. The profile is loaded once from Api.profile, and
 * its name and bio are copied into editable state. Save is enabled only when the trimmed fields
 * differ from the loaded profile. Saving, the name and bio fields, the avatar tap and the password
 * row are wired to handler objects that receive the MutableState holders themselves rather than
 * the values. Picking an image compresses it on the IO dispatcher, uploads it, and replaces only
 * the avatar field of the loaded profile. The password change runs in its own dialog with local
 * state, and a full-screen dialog shows the current avatar.
 */
package com.example.leoncommunity.ui

import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.AddAPhoto
import androidx.compose.material.icons.filled.AlternateEmail
import androidx.compose.material.icons.filled.Email
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import coil.compose.AsyncImage
import com.example.leoncommunity.data.Api
import com.example.leoncommunity.data.Profile
import com.example.leoncommunity.ui.theme.bg
import com.example.leoncommunity.ui.theme.borderDim
import com.example.leoncommunity.ui.theme.danger
import com.example.leoncommunity.ui.theme.emerald
import com.example.leoncommunity.ui.theme.emeraldInk
import com.example.leoncommunity.ui.theme.surface
import com.example.leoncommunity.ui.theme.surfaceVariantDark
import com.example.leoncommunity.ui.theme.textMuted
import com.example.leoncommunity.ui.theme.textPrimary
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Profile management: photo, name, bio and account details.
 */
@Composable
fun ProfileScreen(onBack: () -> Unit, onSaved: () -> Unit) {
    // The context is passed to every Api call and to CompressJpeg.
    val ctx = LocalContext.current
    // Coroutines started from this scope, such as the avatar upload, belong to this composition
    // and are cancelled when ProfileScreen leaves it.
    val scope = rememberCoroutineScope()
    // The states themselves go to the handlers (NameChange, BioChange, SaveClick, AvatarClick,
    // OpenPasswordAction); the screen reads them through the delegates.
    val profileState = remember { mutableStateOf<Profile?>(null) }
    // A null profile means the load is still running or has failed; the scrolling body then shows
    // only a spinner or the error.
    var profile by profileState
    val nameState = remember { mutableStateOf("") }
    var name by nameState
    val bioState = remember { mutableStateOf("") }
    var bio by bioState
    val savingState = remember { mutableStateOf(false) }
    var saving by savingState
    // Only this composable reads and writes the uploading flag, so it needs no shared holder; it
    // disables both avatar tap targets while an upload is in flight.
    var uploading by remember { mutableStateOf(false) }
    val errorState = remember { mutableStateOf<String?>(null) }
    var error by errorState
    val pwOpenState = remember { mutableStateOf(false) }
    var pwOpen by pwOpenState
    val viewPhotoState = remember { mutableStateOf(false) }   // tap the avatar → big photo view
    var viewPhoto by viewPhotoState

    // System back runs onBack.
    BackHandler(onBack = onBack)

    // With the Unit key, this runs once each time the screen enters composition. The name and bio
    // are filled before the profile is set, so the first frame with a profile already has matching
    // fields and dirty starts false.
    LaunchedEffect(Unit) {
        // A null bio becomes "", the same default that dirty uses, so a profile without a bio does
        // not count as edited. A failure leaves profile null, and the error replaces the spinner.
        try { val p = Api.profile(ctx); name = p.name; bio = p.bio ?: ""; profile = p }
        catch (e: Exception) { error = e.message }
    }
    // Photo picker: the chosen image is uploaded as the new avatar.
    val pickPhoto = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        if (uri == null) return@rememberLauncherForActivityResult
        // Any earlier error is cleared so a new upload does not show a stale message.
        uploading = true; error = null
        scope.launch {
            try {
                // The picture goes up as a square JPEG (CompressJpeg); the server answers with its URL.
                val updated = Api.uploadAvatar(ctx, withContext(Dispatchers.IO) { CompressJpeg(ctx, uri)(this) })
                // Only the avatar changes, so a name or bio being edited is kept; if no profile is
                // loaded yet, it stays null.
                profile = profile?.copy(avatar = updated) ?: profile
                // The caller is notified after each successful upload, just as after a save.
                onSaved()
            } catch (e: Exception) { error = e.message }
            // Runs after both a successful upload and a caught exception, so the overlay and the
            // disabled tap targets always come back.
            uploading = false
        }
    }
    // Trimmed fields are compared with the loaded values. For example, with profile name "Ana",
    // the field "Ana " is not dirty but "Anna" is. A null bio compares as "", so an empty bio
    // field is not dirty.
    val dirty = profile != null && (name.trim() != profile!!.name || bio.trim() != (profile!!.bio ?: ""))
    // A name of only spaces is dirty against a non-blank saved name, but it still blocks saving
    // because of the isNotBlank check.
    val canSave = dirty && !saving && name.isNotBlank()

    Column(Modifier.fillMaxSize().background(bg)) {
        // The Save pill's colour, clickability and text colour all follow canSave. SaveClick gets
        // the saving, error, name, bio and profile holders plus onSaved.
        TopBarCard(
            title = "My profile",
            onBack = onBack,
            actions = {
                Box(
                    Modifier.clip(RoundedCornerShape(50)).background(if (canSave) emerald else surfaceVariantDark)
                        .clickable(enabled = canSave, onClick = SaveClick(scope, savingState, errorState, ctx, nameState, bioState, profileState, onSaved))
                        .padding(horizontal = 16.dp, vertical = 9.dp),
                ) {
                    // saving is only read here; it is written through savingState, which is handed
                    // to SaveClick.
                    Text(if (saving) "Saving…" else "Save", color = if (canSave) emeraldInk else textMuted,
                        fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                }
            },
        )

        // The whole body below the top bar scrolls, so the bio field and the account rows stay
        // reachable on short screens.
        Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
            // The state is read into a local val so the branch below can use it as non-null.
            val p = profile
            if (p == null) {
                Box(Modifier.fillMaxWidth().padding(48.dp), contentAlignment = Alignment.Center) {
                    // Load errors show here only while no profile exists; once a profile is
                    // loaded, errors appear below the account card instead.
                    if (error != null) Text(error!!, color = danger) else CircularProgressIndicator(color = emerald)
                }
            } else {
                Spacer(Modifier.height(6.dp))

                // Hero: avatar, name and @username on the gradient card.
                GradientCard {
                    Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
                        // Takes the uppercase first letter of up to two space-separated words:
                        // "ana maria lopez" gives "AM". Empty pieces from double spaces are
                        // dropped by firstOrNull, and an empty name gives "".
                        val initials = p.name.split(' ').mapNotNull { it.firstOrNull()?.toString()?.uppercase() }.take(2).joinToString("")
                        val pickPhotoAction: () -> Unit = {
                            pickPhoto.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
                        }
                        // The 124.dp box is larger than the 116.dp avatar, so the 40.dp camera
                        // button can overlap the avatar's bottom-right edge.
                        Box(Modifier.size(124.dp)) {
                            // Avatar inside a white ring; tapping shows the photo, or opens the picker when there is none.
                            Box(
                                Modifier.size(116.dp).align(Alignment.Center).clip(CircleShape)
                                    .border(3.dp, Color.White.copy(0.9f), CircleShape).padding(3.dp)
                                    .clip(CircleShape).clickable(enabled = !uploading, onClick = AvatarClick(p, pickPhotoAction, viewPhotoState)),
                            ) {
                                // The size 110.dp fills the 116.dp circle after the 3.dp padding
                                // on each side.
                                Avatar(p.name, initials, "#0F766E", p.avatar, 110.dp)
                                // A translucent black layer with a spinner covers the avatar while
                                // the upload runs.
                                if (uploading) Box(Modifier.fillMaxSize().background(Color(0x55000000)), contentAlignment = Alignment.Center) {
                                    CircularProgressIndicator(Modifier.size(32.dp), color = Color.White)
                                }
                            }
                            // Camera button at the bottom-right corner.
                            Box(
                                Modifier.align(Alignment.BottomEnd).size(40.dp).clip(CircleShape)
                                    .background(Color.White).clickable(enabled = !uploading) { pickPhotoAction() },
                                contentAlignment = Alignment.Center,
                            ) { Icon(Icons.Filled.AddAPhoto, "Change photo", Modifier.size(19.dp), tint = Color(0xFF0F766E)) }
                        }
                        Spacer(Modifier.height(12.dp))
                        // The header shows the saved name from the profile, not the field being
                        // edited, so it changes only when the profile state is replaced.
                        Text(p.name, color = Color.White, fontSize = 21.sp, fontWeight = FontWeight.Bold)
                        Text("@${p.username}", color = Color.White.copy(0.85f), fontSize = 13.sp)
                    }
                }

                SectionTitle("Your name")
                FieldCard {
                    // The field shows name; edits go through NameChange, which holds nameState.
                    OutlinedTextField(
                        name, NameChange(nameState), singleLine = true,
                        modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(14.dp),
                        colors = OutlinedTextFieldDefaults.colors(focusedBorderColor = emerald, unfocusedBorderColor = borderDim),
                    )
                }

                SectionTitle("Bio")
                FieldCard {
                    OutlinedTextField(
                        bio, BioChange(bioState), minLines = 3, maxLines = 6,
                        modifier = Modifier.fillMaxWidth(),
                        placeholder = { Text("Tell people a little about yourself…") },
                        shape = RoundedCornerShape(14.dp),
                        colors = OutlinedTextFieldDefaults.colors(focusedBorderColor = emerald, unfocusedBorderColor = borderDim),
                    )
                    // The counter is just 300 minus the current length. Nothing in this field
                    // limits the length, so 320 characters shows "-20 left". maxLines only limits
                    // the visible height.
                    Text("A few words about you — shown on your profile. ${300 - bio.length} left",
                        color = textMuted, fontSize = 12.sp, modifier = Modifier.padding(top = 6.dp))
                }

                SectionTitle("Account")
                CardGroup {
                    // The username and email rows only display values; only the password row has a
                    // click action.
                    ListRow(Icons.Filled.AlternateEmail, Accent.blue, "@${p.username}", "Username")
                    ListRow(Icons.Filled.Email, Accent.violet, p.email, "Email")
                    // OpenPasswordAction gets pwOpenState, the flag that shows PasswordDialog
                    // below.
                    ListRow(Icons.Filled.Lock, Accent.amber, "Change password", chevron = true, onClick = OpenPasswordAction(pwOpenState))
                }

                // Shows whatever errorState holds once a profile is loaded, from an upload or from
                // SaveClick, which was given errorState.
                error?.let {
                    Text(it, color = danger, fontSize = 13.sp, modifier = Modifier.padding(16.dp))
                }
                Spacer(Modifier.height(30.dp))
            }
        }
    }

    // The dialog sits outside the Column so it overlays the screen. Its fields are remembered
    // inside the dialog, so closing and reopening it starts them empty.
    if (pwOpen) PasswordDialog(onDismiss = { pwOpen = false })

    // Full-screen photo view with a back arrow and a button to change the photo.
    val avatarUrl = profile?.avatar
    // The viewer needs an avatar URL; if viewPhoto is true but there is no avatar, nothing is
    // shown.
    if (viewPhoto && avatarUrl != null) {
        // Turning off the platform default width lets the black backdrop span the whole screen
        // instead of a narrow dialog.
        Dialog(onDismissRequest = { viewPhoto = false }, properties = DialogProperties(usePlatformDefaultWidth = false)) {
            // A tap anywhere on the backdrop closes the viewer, as do the back arrow and a dismiss
            // request.
            Box(Modifier.fillMaxSize().background(Color.Black).clickable { viewPhoto = false }, contentAlignment = Alignment.Center) {
                // Full-width photo.
                BoxWithConstraints(Modifier.fillMaxWidth()) {
                    // Fit keeps the photo's aspect ratio within the full available width, so
                    // nothing is cropped.
                    AsyncImage(
                        model = avatarUrl, contentDescription = profile?.name,
                        modifier = Modifier.width(maxWidth), contentScale = ContentScale.Fit,
                    )
                }
                // Top bar: back arrow + name.
                Row(Modifier.align(Alignment.TopStart).fillMaxWidth().statusBarsPadding().padding(4.dp), verticalAlignment = Alignment.CenterVertically) {
                    // The arrow closes only the viewer, not the screen.
                    IconButton(onClick = { viewPhoto = false }) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Close", tint = Color.White) }
                    // The weight lets the name take the remaining row width after the arrow.
                    Text(profile?.name ?: "", color = Color.White, fontSize = 17.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.weight(1f))
                }
                // Bottom button to change the photo.
                Button(
                    onClick = { pickPhoto.launch(androidx.activity.result.PickVisualMediaRequest(androidx.activity.result.contract.ActivityResultContracts.PickVisualMedia.ImageOnly)); viewPhoto = false },
                    Modifier.align(Alignment.BottomCenter).navigationBarsPadding().padding(24.dp),
                ) { Text("Change profile photo", fontWeight = FontWeight.SemiBold) }
            }
        }
    }
}

// ── Building blocks ──────────────────────────────────────────────────────────────────────────────

@Composable
private fun Section(title: String, hint: String? = null, content: @Composable () -> Unit) {
    // Shows an uppercase monospaced emerald title, then the content, then an optional muted hint.
    Column(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp)) {
        Text(
            title.uppercase(), color = emerald, fontSize = 12.sp, fontWeight = FontWeight.Bold,
            fontFamily = FontFamily.Monospace, modifier = Modifier.padding(bottom = 6.dp),
        )
        content()
        // The hint is shown only when one is passed; with null, nothing is added below the
        // content.
        if (hint != null) Text(hint, color = textMuted, fontSize = 12.sp, modifier = Modifier.padding(top = 4.dp))
    }
}

/** Rounded, bordered card that wraps a form field. */
@Composable
private fun FieldCard(content: @Composable ColumnScope.() -> Unit) {
    // The same shape is used for clip and border so the background and the outline follow the same
    // corners.
    val shape = RoundedCornerShape(20.dp)
    Column(
        Modifier.padding(horizontal = 12.dp).fillMaxWidth().clip(shape).background(surface)
            .border(1.dp, borderDim, shape).padding(12.dp),
    ) { content() }
}

/**
 * A non-clickable row: an icon, then the value in primary text above a smaller muted label.
 */
@Composable
private fun ReadOnly(icon: ImageVector, value: String, label: String) {
    Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 12.dp), verticalAlignment = Alignment.CenterVertically) {
        Icon(icon, null, tint = textMuted)
        Spacer(Modifier.width(16.dp))
        Column {
            Text(value, color = textPrimary, fontSize = 15.sp)
            Text(label, color = textMuted, fontSize = 12.sp)
        }
    }
}

/**
 * Changes the password in an alert dialog. It keeps its own field, busy and error state and closes
 * itself through onDismiss once the Api call succeeds.
 */
@Composable
private fun PasswordDialog(onDismiss: () -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // These states live only as long as the dialog is composed, which is what makes reopening
    // start fresh.
    var current by remember { mutableStateOf("") }
    var next by remember { mutableStateOf("") }
    var again by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    AlertDialog(
        onDismissRequest = onDismiss,
        // The three password fields. IncognitoKeyboard (ui/Incognito.kt) is not in the build: the
        // Compose served here (1.6.5) lacks the text-input plugin API it needs (README).
        text = {
            Column {
                // All three fields hide their input with PasswordVisualTransformation and stay on
                // a single line.
                OutlinedTextField(current, { current = it }, label = { Text("Current password") }, singleLine = true,
                    visualTransformation = PasswordVisualTransformation())
                OutlinedTextField(next, { next = it }, label = { Text("New password (min 8)") }, singleLine = true,
                    visualTransformation = PasswordVisualTransformation())
                OutlinedTextField(again, { again = it }, label = { Text("Confirm new password") }, singleLine = true,
                    visualTransformation = PasswordVisualTransformation())
                if (error != null) Text(error!!, color = danger)
            }
        },
        confirmButton = {
            TextButton(
                enabled = !busy && current.isNotEmpty() && next.length >= 8,
                onClick = {
                    if (next != again) { error = "New passwords don't match"; return@TextButton }
                    busy = true; error = null
                    scope.launch {
                        // Before this runs, the button requires a non-empty current password and a
                        // new one of at least 8 characters; for example, "abc12345" qualifies. A
                        // mismatched confirmation stops the click before busy is set.
                        try {
                            // On success the dialog closes at once. On failure it stays open with
                            // the exception message so the user can retry.
                            Api.changePassword(ctx, current, next)
                            onDismiss()
                        } catch (e: Exception) { error = e.message }
                        // Reached after a caught failure as well as after success, so Update
                        // becomes clickable again after an error.
                        busy = false
                    }
                },
            ) { Text(if (busy) "Updating…" else "Update") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel") } },
        title = { Text("Change password", fontWeight = FontWeight.Bold) },
        containerColor = surface,
    )
}
