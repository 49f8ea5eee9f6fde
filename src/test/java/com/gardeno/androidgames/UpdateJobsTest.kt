/*
 * End-to-end Compose tests of the update check and install flow in MainActivity, against a local
 * HttpServer that serves release.json and the apk. Tests change what the server answers through
 * the volatile manifest and gate fields, which the server thread reads on each request. gate lets
 * a test hold a check in flight so its busy state can be seen. The init block points the app at
 * the server and clears InstallOutcomes before the rule launches the activity, because
 * initialisers run in declaration order.
 */
package com.gardeno.androidgames

import android.app.Application
import android.content.Intent
import android.content.pm.PackageInstaller
import android.provider.Settings
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.security.MessageDigest
import java.util.concurrent.CountDownLatch
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The update and install jobs, against a release folder served from this test on 127.0.0.1. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1000dp-xhdpi")
class UpdateJobsTest {
    /**
     * 200,000 bytes of pattern. digest is their lowercase hex SHA-256, the form that release()
     * publishes.
     */
    private val apk = ByteArray(200_000) { (it * 31 % 251).toByte() }
    private val digest = MessageDigest.getInstance("SHA-256").digest(apk).joinToString("") { "%02x".format(it) }

    /** What the folder serves as release.json; null answers 404. */
    @Volatile private var manifest: String? = release(2, digest)

    /** While set, release.json is held back until it opens. */
    @Volatile private var gate: CountDownLatch? = null

    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { exchange ->
            val body = when (exchange.requestURI.path) {
                "/release.json" -> gate?.await().let { manifest?.toByteArray() }
                "/androidgames.apk" -> apk
                else -> null
            }
            // A null body, from an unknown path or a null manifest, becomes a 404 with no body.
            if (body == null) exchange.sendResponseHeaders(404, -1)
            else exchange.sendResponseHeaders(200, body.size.toLong()).also { exchange.responseBody.write(body) }
            exchange.close()
        }
        start()
    }

    init {
        // Must come before the rule below, because the activity's first update check reads this
        // property when it launches.
        System.setProperty("androidgames.releases", "http://127.0.0.1:${server.address.port}/")
        // The outcome stream replays its last value; start from "nothing to report".
        InstallOutcomes.report(null)
    }

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    private val app: Application = ApplicationProvider.getApplicationContext()

    @After
    fun stopServer() = server.stop(0)

    /**
     * The version name is "<code>.0", so code 2 shows as "2.0". The build under test is 1.0 (1),
     * so code 2 is newer and code 1 is not.
     */
    private fun release(code: Int, sha: String) =
        """{"version_code": $code, "version_name": "$code.0", "sha256": "$sha"}"""

    private fun shown(text: String) = rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    /**
     * Waits up to ten seconds, because the check does real I/O against the local server.
     */
    private fun await(text: String) {
        rule.waitUntil(10_000) { shown(text) }
    }

    /**
     * Waits for the home screen's offer before opening About, so the check has finished and
     * Install 2.0 can appear.
     */
    private fun openAbout() {
        await("Version 2.0 is out")
        rule.onNodeWithText("About this build").performClick()
        await("Install 2.0")
    }

    /**
     * Drains every activity start Robolectric recorded, oldest first, until nextStartedActivity
     * returns null.
     */
    private fun startedActivities(): List<Intent> =
        generateSequence { shadowOf(app).nextStartedActivity }.toList()

    @Test
    fun aboutShowsThisBuildAndEachCheckOutcome() {
        rule.onNodeWithText("About this build").performClick()
        rule.onNodeWithText("1.0 (1)").assertExists()
        await("Version 2.0 is out.")

        // Republishes as version 1 and holds the response. While the gate is shut, the check stays
        // in flight, so the checking text shows and Check again is hidden.
        manifest = release(1, digest)
        gate = CountDownLatch(1)
        rule.onNodeWithText("Check again").performClick()
        rule.onNodeWithText("Checking builds.example…").assertExists()
        assertFalse(shown("Check again"))
        // Opening the gate lets the held request answer; version 1 is not newer than the running
        // version 1.
        gate!!.countDown()
        await("Nothing newer is published.")

        // A null manifest makes the server answer 404, which the screen reports as unreachable.
        manifest = null
        rule.onNodeWithText("Check again").performClick()
        await("Could not reach builds.example.")
    }

    @Test
    fun homeUpdateRowOpensAbout() {
        await("Version 2.0 is out")
        rule.onNodeWithText("Tap to install it").performClick()
        rule.onNodeWithText("1.0 (1)").assertExists()
        rule.onNodeWithText("Version 2.0 is out.").assertExists()
    }

    @Test
    fun installWithoutPermissionSendsTheUserToGrantIt() {
        // Robolectric keeps this flag across tests; a new install has not been allowed.
        shadowOf(app.packageManager).setCanRequestPackageInstalls(false)
        openAbout()
        rule.onNodeWithText("Install 2.0").performClick()
        await("Allow this app to install apps, then tap Install again.")
        val asked = startedActivities().single { it.action == Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES }
        assertEquals("package:com.gardeno.androidgames", asked.dataString)
        // No download starts before the permission is granted.
        assertFalse(Installer.target(app).exists())
    }

    @Test
    fun installDownloadsVerifiesAndCommitsASession() {
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        openAbout()
        rule.onNodeWithText("Install 2.0").performClick()
        await("Installing…")
        // A committed session appears in the installer's session list, and the saved file must
        // equal the served bytes.
        rule.waitUntil(10_000) { app.packageManager.packageInstaller.allSessions.isNotEmpty() }
        assertTrue(apk.contentEquals(Installer.target(app).readBytes()))
    }

    @Test
    fun installOfAMismatchedDownloadDeletesItAndSaysSo() {
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        openAbout()
        // Publishes a digest that does not match the served apk, then checks again so the app has
        // it before the install starts.
        manifest = release(2, "0".repeat(64))
        rule.onNodeWithText("Check again").performClick()
        await("Install 2.0")
        rule.onNodeWithText("Install 2.0").performClick()
        await("The downloaded file does not match what the site published.")
        // The mismatched file is deleted and no session is created.
        assertFalse(Installer.target(app).exists())
        assertTrue(app.packageManager.packageInstaller.allSessions.isEmpty())
    }

    @Test
    fun downloadInTheBrowserOpensTheApkAddress() {
        openAbout()
        rule.onNodeWithText("Download in the browser instead").performClick()
        val view = startedActivities().single { it.action == Intent.ACTION_VIEW }
        // The browser is sent the apk address under the same release base.
        assertEquals("http://127.0.0.1:${server.address.port}/androidgames.apk", view.dataString)
    }

    @Test
    fun installOutcomeFromTheSystemShowsOnAbout() {
        openAbout()
        // Broadcasts a storage failure to InstallReceiver as the system would; its message should
        // reach the About screen.
        app.sendBroadcast(
            Intent(app, InstallReceiver::class.java)
                .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE_STORAGE)
                .putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, "Not enough space for the update."),
        )
        await("Not enough space for the update.")
        // Reporting null clears the stream, and the message must then leave the screen.
        InstallOutcomes.report(null)
        rule.waitUntil(10_000) { !shown("Not enough space for the update.") }
    }
}
