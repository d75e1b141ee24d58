package com.example.leoncommunity.media

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import androidx.core.graphics.drawable.toBitmap
import java.io.File
import java.util.zip.Deflater
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/** App-share helpers: list installed packages for the picker (label, size,
 *  bundle flag) and export one as a file — the real APK, or an `.apks`
 *  bundle zipped up without compression when it has split APKs. */
object Apps {
    data class App(
        val pkg: String,
        val label: String,
        val version: String,
        val bytes: Long,   // summed apk size
        val split: Boolean, // split APKs installed → exports as multi-file .apks
    )

    /** Every app with a launcher icon, sorted by label. */
    fun list(ctx: Context): List<App> {
        val pm = ctx.packageManager
        val intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        /**
         * A package with several launcher activities shows up once per activity; distinct() keeps
         * one entry.
         */
        val pkgs = pm.queryIntentActivities(intent, 0)
            .map { it.activityInfo.packageName }
            .distinct()
        return pkgs.mapNotNull { pkg ->
            try {
                // A package removed between the query and this lookup throws and is dropped from
                // the list.
                val info = pm.getPackageInfo(pkg, 0)
                // Packages without application info are left out of the list.
                val ai = info.applicationInfo ?: return@mapNotNull null
                val splits = ai.splitSourceDirs ?: emptyArray()
                val bytes = File(ai.sourceDir).length() + splits.sumOf { File(it).length() }
                App(pkg, ai.loadLabel(pm).toString(), info.versionName ?: "",
                    bytes, splits.isNotEmpty())
            } catch (_: Exception) { null }
        }.sortedBy { it.label.lowercase() }
    }

    /** The launcher icon as a bitmap. */
    fun icon(ctx: Context, pkg: String, px: Int): Bitmap? = try {
        ctx.packageManager.getApplicationIcon(pkg).toBitmap(px, px)
    } catch (_: Exception) { null }

    /** Export a package as a shareable file. Single-APK apps ship as a plain
     *  `.apk`; split apps as an `.apks` zip holding every split. Named after
     *  the app and its version. Split archives are written at compression
     *  level 0, since APKs are already compressed. */
    fun export(ctx: Context, pkg: String, maxBytes: Long): Picked {
        val pm = ctx.packageManager
        val info = pm.getPackageInfo(pkg, 0)
        val ai = info.applicationInfo
            ?: throw PackageManager.NameNotFoundException(pkg)
        val label = ai.loadLabel(pm).toString() + (info.versionName?.let { " $it" } ?: "")
        // Characters illegal in common file systems become underscores, then the name is cut to 80
        // chars: "Foo: Bar 2.1" becomes "Foo_ Bar 2.1".
        val safe = label.replace(Regex("""[\\/:*?"<>|]"""), "_").take(80)
        val splits = ai.splitSourceDirs ?: emptyArray()
        val total = File(ai.sourceDir).length() + splits.sumOf { File(it).length() }
        val outDir = File(ctx.cacheDir, "outgoing").apply { mkdirs() }
        if (splits.isEmpty()) {
            val name = "$safe.apk"
            if (total > maxBytes) throw TooLarge(name, total)
            // The nanoTime prefix keeps repeated exports from overwriting each other; the shown
            // name is passed separately.
            val out = File(outDir, "${System.nanoTime()}_app.apk")
            File(ai.sourceDir).copyTo(out, overwrite = true)
            return Picked(out, name, "application/vnd.android.package-archive", out.length())
        }
        val name = "$safe.apks"
        // Checked before writing anything; the archive adds zip headers, so its size is checked
        // again once written.
        if (total > maxBytes) throw TooLarge(name, total)
        val out = File(outDir, "${System.nanoTime()}_app.apks")
        java.util.zip.ZipOutputStream(out.outputStream().buffered()).use { zip ->
            zip.setLevel(Deflater.NO_COMPRESSION)
            for ((i, path) in (listOf(ai.sourceDir) + splits).withIndex()) {
                val f = File(path)
                // The first entry is the base APK; splits keep their own names.
                zip.putNextEntry(ZipEntry(if (i == 0) "base.apk" else f.name))
                f.inputStream().use { it.copyTo(zip) }
                zip.closeEntry()
            }
        }
        // The oversized archive is removed; the error reports the summed APK size, not the
        // archive's.
        if (out.length() > maxBytes) { out.delete(); throw TooLarge(name, total) }
        return Picked(out, name, "application/octet-stream", out.length())
    }
}
