/*
 * Drives batched and immediate downloads, plus zip extraction, against a local server with fixed
 * routes. The held route sends half its body and then waits on a latch, so tests can watch
 * progress mid-transfer and cancel while a file is incomplete. As these assertions read it, batch
 * status is a running byte count while active. Once done it is a negative code: -3 complete, -2
 * partial, -1 failed. It is -10 once cancelled or once the final code has been read.
 */
package showcase.android

import java.io.ByteArrayOutputStream
import java.io.File
import java.net.ServerSocket
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import showcase.android.util.ZipUtils

@RunWith(RobolectricTestRunner::class)
class DownloadsTest {

    /**
     * Released by a test or by stopServer, so the held handler waits at most its ten seconds.
     */
    private val held = CountDownLatch(1)

    private val zip = zipOf("sub/index.html" to "<p>x</p>")

    private val server = LocalServer { exchange ->
        when (exchange.requestURI.path) {
            "/a.txt" -> exchange.reply(200, "abc".toByteArray())
            "/x.html.zip" -> exchange.reply(200, zip)
            "/held.bin" -> {
                // Sends 4 bytes, then the rest once the test lets it go.
                exchange.sendResponseHeaders(200, 8)
                // Declares 8 bytes but writes and flushes only 4, which keeps the transfer open at
                // a known count.
                exchange.responseBody.apply { write("1234".toByteArray()); flush() }
                held.await(10, TimeUnit.SECONDS)
                exchange.responseBody.write("5678".toByteArray())
            }
            "/error" -> exchange.reply(500)
            else -> exchange.reply(404)
        }
    }

    private val bridge = startMain().get().jsInterface

    @After
    fun stopServer() {
        // Releases the held handler first, in case a test never did.
        held.countDown()
        server.close()
    }

    private fun zipOf(vararg entries: Pair<String, String>): ByteArray {
        val bytes = ByteArrayOutputStream()
        ZipOutputStream(bytes).use { out ->
            for ((name, text) in entries) {
                out.putNextEntry(ZipEntry(name))
                out.write(text.toByteArray())
            }
        }
        return bytes.toByteArray()
    }

    private fun file(path: String) = File(app().filesDir, path)

    /** Polls as the web app does until the batch has finished, and returns its final status. */
    private fun finalStatus(batch: String): Int {
        var status = 0
        // Any status of zero or more means still running. The loop stops at the first negative
        // value and keeps it.
        waitUntil { status = bridge.downloadBatchStatus(batch); status < 0 }
        return status
    }

    @Test
    fun batchDownloadsCountsBytesThenCompletesAndUnzips() {
        bridge.enqueueDownload("b1", "${server.url}/a.txt", "docs/a.txt")
        bridge.enqueueDownload("b1", "${server.url}/held.bin", "docs/held.bin")
        bridge.enqueueDownload("b1", "${server.url}/x.html.zip", "docs/x.html.zip")

        // 3 bytes of a.txt, 4 held bytes and the whole zip. This total is reached only while
        // held.bin is stalled, which shows bytes are counted across every file of the batch.
        waitUntil { bridge.downloadBatchStatus("b1") == 3 + 4 + zip.size }
        held.countDown()

        assertEquals(-3, finalStatus("b1"))
        // A second read after the final status gives -10.
        assertEquals(-10, bridge.downloadBatchStatus("b1"))
        assertEquals("abc", file("docs/a.txt").readText())
        assertEquals("12345678", file("docs/held.bin").readText())
        // The .html.zip is unpacked into a folder named x beside it, and the archive is removed.
        assertEquals("<p>x</p>", file("docs/x/sub/index.html").readText())
        assertFalse(file("docs/x.html.zip").exists())
    }

    @Test
    fun batchOutcomesPartialFailedAndCancelled() {
        bridge.enqueueDownload("partial", "${server.url}/a.txt", "a.txt")
        bridge.enqueueDownload("partial", "${server.url}/missing", "missing.txt")
        // One success plus one 404 makes the batch partial.
        assertEquals(-2, finalStatus("partial"))

        bridge.enqueueDownload("failed", "${server.url}/missing", "missing.txt")
        bridge.enqueueDownload("failed", "${server.url}/error", "error.txt")
        // With every file failing the result is -1, and a failed file leaves nothing on disk.
        assertEquals(-1, finalStatus("failed"))
        assertFalse(file("missing.txt").exists())

        bridge.enqueueDownload("cancelled", "${server.url}/held.bin", "held.bin")
        waitUntil { bridge.downloadBatchStatus("cancelled") == 4 }
        bridge.cancelDownload("cancelled")
        held.countDown()
        // Gives the cancelled transfer time to stop once the server resumes sending.
        Thread.sleep(200)
        assertEquals(-10, bridge.downloadBatchStatus("cancelled"))
        // Cancelling removes the part-written file.
        assertFalse(file("held.bin").exists())
    }

    @Test
    fun immediateDownloadReportsEachOutcome() {
        assertEquals("ok", bridge.downloadBinaryFile("${server.url}/a.txt", "bin/a.txt"))
        assertEquals("abc", file("bin/a.txt").readText())
        // A 500 reply and a refused connection, checked next, give different answers.
        assertEquals("servernerror", bridge.downloadBinaryFile("${server.url}/error", "bin/e.txt"))
        // Binding a socket and then closing it leaves a port with no listener, so connecting there
        // is refused.
        val closedPort = ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1")).use { it.localPort }
        assertEquals("connectionerror", bridge.downloadBinaryFile("http://127.0.0.1:$closedPort/a.txt", "bin/c.txt"))

        val requests = server.received.size
        // bin/a.txt already exists, so the call answers ok without any request, as the unchanged
        // count shows.
        assertEquals("ok", bridge.downloadBinaryFile("${server.url}/error", "bin/a.txt"))
        assertEquals(requests, server.received.size)
    }

    @Test
    fun unzipRefusesEntryOutsideTargetAndLeavesNothing() {
        val zipFile = file("evil.zip").apply { writeBytes(zipOf("ok.txt" to "ok", "../escaped.txt" to "x")) }
        val target = file("evil")

        // The ../ entry would land outside the target. unzip returns false and leaves neither the
        // target folder, the escaped file nor the archive.
        assertFalse(ZipUtils.unzip(zipFile.path, target.path))
        assertFalse(target.exists())
        assertFalse(file("escaped.txt").exists())
        assertFalse(zipFile.exists())
    }
}
