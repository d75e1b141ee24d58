package com.example.leoncommunity.media

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.widget.Toast
import com.example.leoncommunity.update.Updater
import java.io.File
import java.util.zip.ZipFile

/** Installs an `.apks` bundle: streams every inner APK into a
 *  `PackageInstaller` session and commits it like a normal install. */
object ApkInstaller {
    /**
     * A null name counts as not a bundle; the suffix check ignores case, so ".APKS" also matches.
     */
    fun isBundle(name: String?): Boolean = name?.endsWith(".apks", true) == true

    /** Stream [bundle] into a package-installer session and commit it.
     *  Failures become a toast; the caller's file is never touched. */
    fun install(ctx: Context, bundle: File) {
        // Ask for the install-unknown-apps permission first; the user taps the
        // file again afterwards.
        if (!Updater.canInstall(ctx)) {
            Toast.makeText(ctx,
                "Allow Leon Community to install apps, then tap the file again",
                Toast.LENGTH_LONG).show()
            Updater.requestInstallPermission(ctx)
            return
        }
        // The bundle is copied and committed off the main thread.
        Toast.makeText(ctx, "Preparing the install…", Toast.LENGTH_SHORT).show()
        Thread {
            try {
                val packageInstaller = ctx.packageManager.packageInstaller
                val params = PackageInstaller.SessionParams(
                    PackageInstaller.SessionParams.MODE_FULL_INSTALL)
                val sessionId = packageInstaller.createSession(params)
                packageInstaller.openSession(sessionId).use { session ->
                    try {
                        ZipFile(bundle).use { zip ->
                            val entries = zip.entries().asSequence()
                                .filter { !it.isDirectory && it.name.endsWith(".apk", ignoreCase = true) }
                            for (entry in entries) {
                                // Each split is named by its file name alone, without the folder path
                                // it had inside the zip.
                                session.openWrite(entry.name.substringAfterLast('/'), 0, entry.size).use { out ->
                                    zip.getInputStream(entry).use { it.copyTo(out) }
                                    // Flushes the split to disk before its stream closes, so the
                                    // commit reads complete files.
                                    session.fsync(out)
                                }
                            }
                            val intent = Intent(ctx, InstallResultReceiver::class.java)
                            // The installer fills in the result extras, so the
                            // PendingIntent has to be mutable on Android 12+.
                            val flags = PendingIntent.FLAG_UPDATE_CURRENT or
                                (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
                                    PendingIntent.FLAG_MUTABLE else 0)
                            // Using the session id as the request code keeps each install's
                            // PendingIntent distinct, so FLAG_UPDATE_CURRENT doesn't replace another
                            // session's.
                            val pending = PendingIntent.getBroadcast(
                                ctx, sessionId, intent, flags)
                            // Commit returns at once; the outcome reaches InstallResultReceiver later,
                            // so success is not reported here.
                            session.commit(pending.intentSender)
                        }
                    } catch (e: Exception) {
                        runCatching { session.abandon() }
                        throw e
                    }
                }
            } catch (e: Exception) {
                Log.w("LeonApk", "bundle install failed", e)
                // Toasts need the main looper, and this code runs on the worker thread.
                Handler(Looper.getMainLooper()).post {
                    Toast.makeText(ctx, "Couldn't install: ${e.message ?: "bad file"}",
                        Toast.LENGTH_LONG).show()
                }
            }
        }.start()
    }
}
