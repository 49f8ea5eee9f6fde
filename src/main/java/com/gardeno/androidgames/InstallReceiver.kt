/*
 * Reads the status from each install broadcast and either starts the system confirmation screen or
 * publishes a result to InstallOutcomes, where null means success and a string is a message for
 * the user.
 */
package com.gardeno.androidgames

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.os.Build

/**
 * Receives the status of a package install.
 *
 * `STATUS_PENDING_USER_ACTION` carries the confirmation [Intent] in [Intent.EXTRA_INTENT], which
 * is started from here; every other status is reported to [InstallOutcomes].
 */
class InstallReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val status = intent.getIntExtra(
            PackageInstaller.EXTRA_STATUS,
            -1,
        )
        // orEmpty turns a missing message into an empty string, so the ifBlank fallback below can
        // replace it.
        val message = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE).orEmpty()
        when (status) {
            PackageInstaller.STATUS_PENDING_USER_ACTION -> {
                // API 33 added the typed getParcelableExtra, while older releases have only the
                // deprecated untyped form.
                val confirm: Intent? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)
                } else {
                    @Suppress("DEPRECATION")
                    intent.getParcelableExtra(Intent.EXTRA_INTENT)
                }
                // A receiver's Context is not an Activity, so starting an activity from it needs
                // FLAG_ACTIVITY_NEW_TASK.
                confirm?.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                // When no confirmation intent is attached, nothing is started and nothing is
                // reported.
                if (confirm != null) context.startActivity(confirm)
            }

            PackageInstaller.STATUS_SUCCESS -> InstallOutcomes.report(null)

            PackageInstaller.STATUS_FAILURE_ABORTED ->
                InstallOutcomes.report("Install cancelled.")

            else -> InstallOutcomes.report(message.ifBlank { "The system refused the install." })
        }
    }
}
