/*
 * Renders the update settings page from its parameters alone: the installed version, a one-line
 * update status and, when a release is available, either live install progress or rows to install
 * it or fetch it in the browser. The screen keeps no state of its own. User actions go out through
 * the callbacks, and the caller must pass a new status and install state to change what is shown.
 * ActionRow and QuietRow give the two styles of full-width tappable row used for those actions.
 */
package com.gardeno.androidgames

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Says what this build is, whether something newer is published, and
 * provides the install path behind a digest check.
 */
@Composable
fun SettingsScreen(
    installedName: String,
    installedCode: Long,
    status: Updates.Status,
    install: Installer.State,
    onCheck: () -> Unit,
    onInstall: (Updates.Release) -> Unit,
    onDownloadInBrowser: () -> Unit,
) {
    // Children stack from the top and sit on the left edge. Any extra height stays empty below the
    // footer text.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(horizontal = 20.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            text = "This build",
            color = muted,
            fontSize = 13.sp,
            modifier = Modifier.padding(top = 8.dp),
        )
        // A blank name falls back to the code alone. For example, name "" with code 42 shows
        // "version 42", while "1.3" with 42 shows "1.3 (42)".
        Text(
            text = if (installedName.isBlank()) "version $installedCode"
            else "$installedName ($installedCode)",
            color = ink,
            fontSize = 22.sp,
            fontWeight = FontWeight.SemiBold,
            modifier = Modifier.padding(top = 2.dp),
        )

        // This when is an expression with no else branch, so it must cover every Status case. A
        // new Status case will not compile until it gets a line here.
        val line = when (status) {
            Updates.Status.Checking -> "Checking builds.example…"
            Updates.Status.UpToDate -> "Nothing newer is published."
            Updates.Status.Unreachable -> "Could not reach builds.example."
            is Updates.Status.Available -> "Version ${status.release.versionName} is out."
        }
        Text(
            text = line,
            color = muted,
            fontSize = 14.sp,
            modifier = Modifier.padding(top = 18.dp),
        )

        Spacer(Modifier.height(14.dp))

        // The install state is only read while a release is available. In every other status it
        // has no effect on the screen.
        when (status) {
            is Updates.Status.Available -> {
                when (install.stage) {
                    // While a download, check or install is running, a plain label replaces the
                    // buttons, so a second install cannot be started from here.
                    Installer.Stage.DOWNLOADING, Installer.Stage.VERIFYING, Installer.Stage.INSTALLING -> {
                        // The else branch is never reached, because the outer branch admits only
                        // these three stages. It is there only to make the when expression
                        // complete.
                        val label = when (install.stage) {
                            // Progress is treated as a fraction and cut off, not rounded. For
                            // example, 0.457 becomes 45.7 and shows as "45%".
                            Installer.Stage.DOWNLOADING -> "Downloading… ${(install.progress * 100).toInt()}%"
                            Installer.Stage.VERIFYING -> "Checking the file…"
                            Installer.Stage.INSTALLING -> "Installing…"
                            else -> ""
                        }
                        Text(label, color = ink, fontSize = 15.sp, fontWeight = FontWeight.Medium,
                            modifier = Modifier.padding(vertical = 16.dp))
                    }
                    else -> {
                        // Every other stage lands here, FAILED included, so after a failure the
                        // install row comes back and acts as a retry.
                        ActionRow("Install ${status.release.versionName}") { onInstall(status.release) }
                        Spacer(Modifier.height(10.dp))
                        QuietRow("Download in the browser instead", onDownloadInBrowser)
                        Spacer(Modifier.height(10.dp))
                    }
                }
                // A failure message appears only when it has text. It sits below the retry rows.
                if (install.stage == Installer.Stage.FAILED && install.detail.isNotBlank()) {
                    Text(install.detail, color = muted, fontSize = 13.sp,
                        modifier = Modifier.padding(bottom = 12.dp))
                }
            }
            else -> Unit
        }

        // Hidden while a check is in progress, so a second check cannot be queued from this
        // screen.
        if (status != Updates.Status.Checking) {
            QuietRow("Check again", onCheck)
        }

        Text(
            text = "Builds come from builds.example. What is downloaded is weighed " +
                "against the digest published there before Android is asked to install it.",
            color = muted,
            fontSize = 12.sp,
            modifier = Modifier.padding(top = 22.dp),
        )
    }
}

/**
 * Clip comes before background so the fill takes the rounded shape. Clickable comes before padding
 * so the whole padded area responds to taps.
 */
@Composable
fun ActionRow(label: String, onClick: () -> Unit) {
    Text(
        text = label,
        color = ink,
        fontSize = 15.sp,
        fontWeight = FontWeight.Medium,
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(18.dp))
            .background(panel)
            .border(1.dp, line, RoundedCornerShape(18.dp))
            .clickable(onClick = onClick)
            .padding(16.dp),
    )
}

/**
 * Laid out like ActionRow but with no background fill and a smaller, muted label, which marks it
 * as the secondary choice.
 */
@Composable
fun QuietRow(label: String, onClick: () -> Unit) {
    Text(
        text = label,
        color = muted,
        fontSize = 14.sp,
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(18.dp))
            .border(1.dp, line, RoundedCornerShape(18.dp))
            .clickable(onClick = onClick)
            .padding(16.dp),
    )
}
