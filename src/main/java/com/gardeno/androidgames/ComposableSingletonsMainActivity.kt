/*
 * Holds the app's root Compose content as stored lambdas: one calls GamesApp, the other draws a
 * full-screen surface inside the safe-drawing insets. The themed content tracks which catalog
 * entry is open and whether settings are shown. It checks for an update when it first enters
 * composition and mirrors install failures collected from InstallOutcomes. Installing downloads
 * the APK, compares its digest with the release's sha256, then hands the file to Installer, with
 * each stage shown on the settings screen.
 */
package com.gardeno.androidgames

import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import kotlinx.coroutines.launch

/** Composable lambdas for the main activity's content. */
object ComposableSingletonsMainActivity {

  @JvmField
  val activityContent: @Composable () -> Unit = { GamesApp() }

  @JvmField
  val themedContent: @Composable () -> Unit = {
    Surface(modifier = Modifier.fillMaxSize(), color = background) {
      Box(
        modifier = Modifier
          .fillMaxSize()
          .windowInsetsPadding(WindowInsets.safeDrawing),
      ) {
        // Saveable, so the open entry survives activity recreation; null shows home, and an id
        // matching no CATALOG entry also leaves poc null and shows home.
        var openId by rememberSaveable { mutableStateOf<String?>(null) }
        val poc = CATALOG.firstOrNull { it.id == openId }

        var settingsOpen by rememberSaveable { mutableStateOf(false) }

        val context = LocalContext.current
        val scope = rememberCoroutineScope()
        // Unlike openId and settingsOpen, this status and the install state below use plain
        // remember, so they are lost on recreation; status reads Checking until a check completes.
        var status by remember { mutableStateOf<Updates.Status>(Updates.Status.Checking) }

        // Compares the installed version code with the published release.
        fun check() {
          // Checking is set synchronously so the UI changes at once; the network result replaces
          // it only when the launched coroutine finishes.
          status = Updates.Status.Checking
          scope.launch {
            val installed = Updates.installedVersionCode(context)
            status = Updates.statusFor(installed, Updates.fetchRelease())
          }
        }
        LaunchedEffect(Unit) { check() }

        fun openUrl() {
          // runCatching swallows a failure to start the view activity, for example when no app
          // handles the link, so the tap does nothing instead of crashing.
          runCatching {
            context.startActivity(
              android.content.Intent(
                android.content.Intent.ACTION_VIEW,
                Uri.parse(Updates.APK_URL),
              ).addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK),
            )
          }
        }

        // Install failures reported elsewhere are shown here as well.
        var install by remember { mutableStateOf(Installer.State()) }
        LaunchedEffect(Unit) {
          // A null failure resets install to the default State; a non-null message becomes a
          // FAILED state carrying that text.
          InstallOutcomes.failures.collect { failure ->
            install = failure?.let { Installer.State(Installer.Stage.FAILED, detail = it) } ?: Installer.State()
          }
        }

        fun installRelease(release: Updates.Release) {
          // Without install permission this tap only requests it and tells the user to retry;
          // nothing is downloaded.
          if (!Installer.mayInstall(context)) {
            Installer.requestInstallPermission(context)
            install = Installer.State(
              Installer.Stage.FAILED,
              detail = "Allow this app to install apps, then tap Install again.",
            )
            return
          }
          scope.launch {
            val apk = Installer.target(context)
            // Any exception from download, verification or install lands in onFailure and is shown
            // with its message, or a generic text when it has none.
            runCatching {
              install = Installer.State(Installer.Stage.DOWNLOADING)
              Installer.download(Updates.APK_URL, apk) { p ->
                install = Installer.State(Installer.Stage.DOWNLOADING, progress = p)
              }
              install = Installer.State(Installer.Stage.VERIFYING)
              // A file whose digest doesn't match the published one is deleted and never installed.
              check(Installer.digestMatches(release.sha256, Installer.digestOf(apk))) {
                apk.delete()
                "The downloaded file does not match what the site published."
              }
              install = Installer.State(Installer.Stage.INSTALLING)
              Installer.install(context, apk)
            }.onFailure { e ->
              install = Installer.State(
                Installer.Stage.FAILED,
                detail = e.message ?: "The update could not be installed.",
              )
            }
          }
        }

        when {
          // Branch order gives settings priority, so opening settings covers an open entry until
          // it is closed.
          settingsOpen -> {
            BackHandler(enabled = true) { settingsOpen = false }
            Column(Modifier.fillMaxSize()) {
              BackBar("About this build") { settingsOpen = false }
              SettingsScreen(
                installedName = Updates.installedVersionName(context),
                installedCode = Updates.installedVersionCode(context),
                status = status,
                install = install,
                onCheck = { check() },
                onInstall = { release -> installRelease(release) },
                onDownloadInBrowser = { openUrl() },
              )
            }
          }

          poc == null -> HomeScreen(
            catalog = CATALOG,
            update = Updates.offer(status),
            onDownloadUpdate = { settingsOpen = true },
            onOpenSettings = { settingsOpen = true },
            onOpen = { openId = it.id },
          )

          else -> {
            // Back clears openId to return home; the home branch registers no handler, so back
            // there reaches the system.
            BackHandler(enabled = true) { openId = null }
            Column(Modifier.fillMaxSize()) {
              BackBar(poc.name) { openId = null }
              Box(Modifier.fillMaxSize()) { poc.screen() }
            }
          }
        }
      }
    }
  }
}
