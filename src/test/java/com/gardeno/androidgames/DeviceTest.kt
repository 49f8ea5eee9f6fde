/*
 * Robolectric tests for the parts bound to Android: InstallReceiver fed hand-built
 * PackageInstaller status intents, with its result read back from InstallOutcomes, and Records'
 * keep-best and keep-lowest rules run against the application context's storage. Each receive call
 * first posts a sentinel, so an unchanged sentinel proves the receiver reported nothing.
 */
package com.gardeno.androidgames

import android.app.Application
import android.content.Intent
import android.content.pm.PackageInstaller
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The parts that need Android itself: InstallReceiver and Records. */
@RunWith(RobolectricTestRunner::class)
class DeviceTest {
    private val app: Application = ApplicationProvider.getApplicationContext()

    /**
     * Builds the broadcast the system would send, calls onReceive directly instead of
     * broadcasting, and returns the one value the failures stream replays; single() fails the test
     * if the cache does not hold exactly one. The message and confirmation extras are added only
     * when given, so a pending action can arrive without EXTRA_INTENT.
     */
    private fun receive(status: Int, message: String? = null, confirm: Intent? = null): String? {
        // Seeds the stream with a sentinel, so a receiver that reports nothing leaves "nothing
        // yet" rather than an earlier test's outcome.
        InstallOutcomes.report("nothing yet")
        val intent = Intent(app, InstallReceiver::class.java).putExtra(PackageInstaller.EXTRA_STATUS, status)
        message?.let { intent.putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, it) }
        confirm?.let { intent.putExtra(Intent.EXTRA_INTENT, it) }
        InstallReceiver().onReceive(app, intent)
        return InstallOutcomes.failures.replayCache.single()
    }

    @Test
    fun installReceiverStartsTheConfirmationOrReportsEachOutcome() {
        val confirm = Intent("android.content.pm.action.CONFIRM_INSTALL")
        assertEquals("nothing yet", receive(PackageInstaller.STATUS_PENDING_USER_ACTION, confirm = confirm))
        // A pending user action with a confirmation intent must start that activity and report
        // nothing. The activity needs NEW_TASK because it is started from a non-activity context.
        val started = shadowOf(app).nextStartedActivity
        assertEquals(confirm.action, started.action)
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, started.flags and Intent.FLAG_ACTIVITY_NEW_TASK)
        // Without an EXTRA_INTENT there is nothing to start, and still nothing is reported.
        assertEquals("nothing yet", receive(PackageInstaller.STATUS_PENDING_USER_ACTION))
        assertNull(shadowOf(app).nextStartedActivity)

        assertNull(receive(PackageInstaller.STATUS_SUCCESS))
        // An abort shows a fixed text and ignores the system message. A conflict passes the
        // system's message through. An invalid package with no message falls back to a fixed text.
        assertEquals("Install cancelled.", receive(PackageInstaller.STATUS_FAILURE_ABORTED, "User said no"))
        assertEquals("Package conflicts", receive(PackageInstaller.STATUS_FAILURE_CONFLICT, "Package conflicts"))
        assertEquals("The system refused the install.", receive(PackageInstaller.STATUS_FAILURE_INVALID))
        // Clears the stream so this failure does not linger as the replayed value.
        InstallOutcomes.report(null)
    }

    @Test
    fun recordsKeepTheBestAndTheLowestPositive() {
        Records.keepBest(app, "best", 3)
        Records.keepBest(app, "best", 2)
        assertEquals(3, Records.get(app, "best", 0))
        Records.keepBest(app, "best", 7)
        assertEquals(7, Records.get(app, "best", 0))

        // keepLowest ignores zero and negatives, so the key stays unset and get returns the
        // default given, -1.
        Records.keepLowest(app, "low", 0)
        Records.keepLowest(app, "low", -4)
        assertEquals(-1, Records.get(app, "low", -1))
        Records.keepLowest(app, "low", 40)
        Records.keepLowest(app, "low", 45)
        assertEquals(40, Records.get(app, "low", 0))
        Records.keepLowest(app, "low", 38)
        assertEquals(38, Records.get(app, "low", 0))

        // A stored non-positive value counts as no record, so the first positive value replaces it
        // even though -5 is lower.
        Records.put(app, "stale", -5)
        Records.keepLowest(app, "stale", 30)
        assertEquals(30, Records.get(app, "stale", 0))
    }
}
