/*
 * Tests Installer's download and digest helpers against an in-process HTTP server on a free
 * loopback port. The server serves a fixed 300,000-byte body at /androidgames.apk and answers 404
 * everywhere else. JUnit builds a new instance per test, so each test gets its own server and temp
 * file, and cleanUp releases both.
 */
package com.gardeno.androidgames

import com.sun.net.httpserver.HttpServer
import java.io.File
import java.io.IOException
import java.net.InetSocketAddress
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

// In the sandbox like every test: outside it, coroutines probe the host's android.os.Build.
@RunWith(RobolectricTestRunner::class)
class InstallerTest {
    /**
     * A repeating pattern rather than a constant, so a truncated or shifted download fails the
     * byte comparison.
     */
    private val body = ByteArray(300_000) { (it % 253).toByte() }
    /**
     * Port 0 lets the OS pick a free port, which base reads back from server.address.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { exchange ->
            if (exchange.requestURI.path == "/androidgames.apk") {
                exchange.sendResponseHeaders(200, body.size.toLong())
                exchange.responseBody.write(body)
            } else {
                // A length of -1 sends no body, so the client sees a bare 404.
                exchange.sendResponseHeaders(404, -1)
            }
            exchange.close()
        }
        start()
    }
    private val base = "http://127.0.0.1:${server.address.port}/"
    private val file = File.createTempFile("androidgames", ".apk")

    @After
    fun cleanUp() {
        server.stop(0)
        file.delete()
    }

    @Test
    fun downloadSavesTheFileWithProgressAndAMissingFileThrows() = runBlocking {
        val seen = mutableListOf<Float>()
        // Progress must end at exactly 1 and must never decrease between calls.
        Installer.download(base + "androidgames.apk", file) { seen += it }
        assertArrayEquals(body, file.readBytes())
        assertEquals(1f, seen.last(), 1e-6f)
        assertTrue(seen.zipWithNext().all { (a, b) -> a <= b })

        // A 404 must surface as an IOException rather than as an empty file.
        val failure = runCatching { Installer.download(base + "missing.apk", file) {} }.exceptionOrNull()
        assertTrue(failure is IOException)
    }

    @Test
    fun theDigestIsSha256AndABlankPublishedDigestNeverMatches() {
        file.writeText("abc")
        val digest = Installer.digestOf(file)
        // The lowercase hex SHA-256 of "abc".
        assertEquals("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad", digest)
        // The published side is trimmed and compared without case. A blank published value never
        // matches, even against an equal blank digest, so a release without a digest cannot pass.
        assertTrue(Installer.digestMatches(" ${digest.uppercase()} ", digest))
        assertFalse(Installer.digestMatches("", ""))
        assertFalse(Installer.digestMatches("  ", digest))
        // Changing the hex digits breaks the match.
        assertFalse(Installer.digestMatches(digest.replace('b', 'c'), digest))
    }
}
