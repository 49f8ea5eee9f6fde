/*
 * Tests the pure parts of Updates. parseRelease turns release.json text into a Release or null,
 * statusFor compares the running version code with a parsed release, and offer extracts the
 * release only from an Available status.
 */
package com.gardeno.androidgames

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

// In the sandbox like every test: outside it, the stdlib probes the host's android.os.Build.
@RunWith(RobolectricTestRunner::class)
class UpdatesTest {
    @Test
    fun aBadOrPartialManifestIsNoOfferAndMissingNamesFallBack() {
        // Unterminated JSON and a missing version_code both give null.
        assertNull(Updates.parseRelease("""{"version_code": 3, "version_name": "3.0""""))
        assertNull(Updates.parseRelease("""{"version_name": "3.0", "sha256": "ab"}"""))
        // A blank version_name falls back to the code as text, and a missing sha256 falls back to
        // an empty string.
        assertEquals(Updates.Release(12, "12", ""), Updates.parseRelease("""{"version_code": 12, "version_name": " "}"""))
        assertEquals(
            Updates.Release(4, "4.1", "ab"),
            Updates.parseRelease("""{"version_code": 4, "version_name": "4.1", "sha256": "ab"}"""),
        )
    }

    @Test
    fun onlyAStrictlyNewerReleaseIsOffered() {
        val release = Updates.Release(5, "5.0", "ab")
        // No release means Unreachable, an equal code means UpToDate, and only a lower running
        // code gets Available.
        assertEquals(Updates.Status.Unreachable, Updates.statusFor(5, null))
        assertEquals(Updates.Status.UpToDate, Updates.statusFor(5, release))
        val newer = Updates.statusFor(4, release)
        assertEquals(Updates.Status.Available(release), newer)
        assertEquals(release, Updates.offer(newer))
        assertNull(Updates.offer(Updates.Status.UpToDate))
    }
}
