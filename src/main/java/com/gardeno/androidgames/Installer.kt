package com.gardeno.androidgames

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.net.Uri
import android.provider.Settings
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Downloads a published build, weighs it against the published SHA-256 and hands it to the
 * system's PackageInstaller, whose status goes to [InstallReceiver]. Failures throw.
 */
object Installer {

    enum class Stage { IDLE, DOWNLOADING, VERIFYING, INSTALLING, FAILED }

    /** What the About screen shows of an install; [progress] runs from 0 to 1 while downloading. */
    data class State(val stage: Stage = Stage.IDLE, val progress: Float = 0f, val detail: String = "")

    /** Whether the user has let this app install apps. */
    fun mayInstall(context: Context): Boolean = context.packageManager.canRequestPackageInstalls()

    /** Opens the system page where the user lets this app install apps. */
    fun requestInstallPermission(context: Context) {
        context.startActivity(
            Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:${context.packageName}"))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
        )
    }

    /** Where the downloaded build is kept. */
    fun target(context: Context): File = File(context.cacheDir, "androidgames.apk")

    /** Saves [url] into [file], reporting the share done while the length is known. */
    suspend fun download(url: String, file: File, onProgress: (Float) -> Unit) = withContext(Dispatchers.IO) {
        val conn = URL(url).openConnection() as HttpURLConnection
        conn.connectTimeout = 5000
        conn.readTimeout = 5000
        try {
            if (conn.responseCode != 200) throw IOException("The download failed (HTTP ${conn.responseCode}).")
            val total = conn.contentLengthLong
            var done = 0L
            conn.inputStream.use { input ->
                file.outputStream().use { output ->
                    val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
                    while (true) {
                        val read = input.read(buffer)
                        if (read < 0) break
                        output.write(buffer, 0, read)
                        done += read
                        if (total > 0) onProgress(done.toFloat() / total)
                    }
                }
            }
        } finally {
            conn.disconnect()
        }
    }

    /** The file's SHA-256 in lower-case hex. */
    fun digestOf(file: File): String {
        val digest = MessageDigest.getInstance("SHA-256")
        file.forEachBlock { buffer, read -> digest.update(buffer, 0, read) }
        return digest.digest().joinToString("") { "%02x".format(it) }
    }

    /** A blank published digest never matches. */
    fun digestMatches(published: String, actual: String): Boolean =
        published.isNotBlank() && published.trim().equals(actual, ignoreCase = true)

    /** Writes [apk] into a new install session and commits it; the outcome reaches [InstallReceiver]. */
    suspend fun install(context: Context, apk: File) = withContext(Dispatchers.IO) {
        val installer = context.packageManager.packageInstaller
        val id = installer.createSession(
            PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL),
        )
        installer.openSession(id).use { session ->
            session.openWrite("androidgames.apk", 0, apk.length()).use { out ->
                apk.inputStream().use { it.copyTo(out) }
                session.fsync(out)
            }
            val status = PendingIntent.getBroadcast(
                context, id, Intent(context, InstallReceiver::class.java),
                PendingIntent.FLAG_MUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
            )
            session.commit(status.intentSender)
        }
    }
}
