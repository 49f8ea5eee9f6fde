package com.gardeno.androidgames

import android.content.Context
import android.os.Build
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Reads the published release manifest so the app can tell the player
 * an update is available. Pure logic here — fetch + parse + decide — and nothing
 * else: this never downloads or installs anything, so a tampered manifest is
 * nothing worse than a false "update available" hint.
 */
object Updates {

    /**
     * Where release.json and androidgames.apk are published. The system property
     * "androidgames.releases" points it at another folder (it must end in "/").
     */
    private val RELEASES: String
        get() = System.getProperty("androidgames.releases") ?: "https://downloads.example/androidgames/"

    private val MANIFEST_URL: String get() = RELEASES + "release.json"

    val APK_URL: String get() = RELEASES + "androidgames.apk"

    /** A published release, as described by the manifest. */
    data class Release(val versionCode: Long, val versionName: String, val sha256: String)

    /** Outcome of checking the published manifest against what's installed. */
    sealed interface Status {
        data object Checking : Status
        data object Unreachable : Status
        data object UpToDate : Status
        data class Available(val release: Release) : Status
    }

    /**
     * Parses a release.json document, or null if it can't (truncated, not JSON at
     * all, missing fields) — a bad manifest is "no offer", never a crash.
     */
    fun parseRelease(json: String): Release? = runCatching {
        // Malformed JSON or a missing version_code throws here and becomes null.
        val obj = JSONObject(json)
        Release(
            versionCode = obj.getLong("version_code"),
            versionName = obj.optString("version_name").ifBlank {
                // A blank or missing version_name falls back to the code, e.g. {"version_code":
                // 12} gives "12".
                obj.getLong("version_code").toString()
            },
            sha256 = obj.optString("sha256"),
        )
    }.getOrNull()

    /**
     * What to tell the player, given what's installed and what was published.
     * Any published versionCode greater than installed is an offer.
     */
    fun statusFor(installed: Long, published: Release?): Status = when {
        published == null -> Status.Unreachable
        // Strictly greater, so an equal code is UpToDate. An unreadable install (Long.MAX_VALUE)
        // never gets an offer.
        published.versionCode > installed -> Status.Available(published)
        else -> Status.UpToDate
    }

    /** The release worth offering, or null if the published one isn't ahead of us. */
    fun offer(status: Status): Release? = (status as? Status.Available)?.release

    /** The installed build's version name (e.g. "5.2"), or "" if it can't be read. */
    fun installedVersionName(context: Context): String = runCatching {
        context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: ""
    }.getOrDefault("")

    /** The installed build's versionCode, or MAX if it can't be read — never offer a downgrade then. */
    fun installedVersionCode(context: Context): Long = runCatching {
        val info = context.packageManager.getPackageInfo(context.packageName, 0)
        // longVersionCode exists only from API 28; older devices expose the int field.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) info.longVersionCode
        else @Suppress("DEPRECATION") info.versionCode.toLong()
    }.getOrDefault(Long.MAX_VALUE)

    /** Fetches and parses the published manifest off the main thread; null on any failure. */
    suspend fun fetchRelease(url: String = MANIFEST_URL): Release? = withContext(Dispatchers.IO) {
        runCatching {
            val conn = URL(url).openConnection() as HttpURLConnection
            conn.requestMethod = "GET"
            // Each timeout is 5000 ms, so a dead host fails instead of hanging the coroutine.
            conn.connectTimeout = 5000
            conn.readTimeout = 5000
            try {
                // Any non-200 response yields null, which statusFor reports as Unreachable.
                if (conn.responseCode != 200) return@runCatching null
                val body = conn.inputStream.bufferedReader().use { it.readText() }
                parseRelease(body)
            } finally {
                // Runs on the early non-200 return as well as after reading the body.
                conn.disconnect()
            }
        }.getOrNull()
    }
}
