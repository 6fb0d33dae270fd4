/*
 * Checks the persistent post queue end to end against a local server. Sent posts leave the queue
 * with their headers, and a missing content type gets the JSON default. A failed post stays queued
 * with its attempt count raised until the round run by the next enqueue sends it.
 */
package showcase.android

import android.arch.persistence.room.Room
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import showcase.android.api.db.RequestDb

@RunWith(RobolectricTestRunner::class)
class ApiTest {

    /**
     * Volatile because the server thread reads the status that the test thread changes.
     */
    @Volatile
    private var status = 200

    private val server = LocalServer { it.reply(status) }

    private val bridge = startMain().get().jsInterface

    @After
    fun stopServer() = server.close()

    private fun queueLength(type: String) = onBridgeThread { bridge.getApiPostQueueLength(type) }

    @Test
    fun queuedPostsReachServerAndLeaveQueue() {
        bridge.enqueueApiPost("a", "${server.url}/one", """{"n":1}""", "Bearer t", null)
        bridge.enqueueApiPost("a", "${server.url}/two", "n=2", null, "application/x-www-form-urlencoded")
        bridge.enqueueApiPost("b", "${server.url}/three", "{}", null, null)

        waitUntil { server.received.size == 3 && queueLength("a") == 0 && queueLength("b") == 0 }
        val (one, two, three) = server.received
        // The first post was enqueued without a content type, so it arrives as application/json
        // with its bearer header.
        assertEquals(listOf("/one", """{"n":1}""", "application/json", "Bearer t"), listOf(one.path, one.body, one.contentType, one.authorization))
        assertEquals(listOf("/two", "n=2", "application/x-www-form-urlencoded", null), listOf(two.path, two.body, two.contentType, two.authorization))
        assertEquals("/three", three.path)
    }

    @Test
    fun failedPostStaysQueuedAndGoesOutWithTheNext() {
        status = 500
        bridge.enqueueApiPost("a", "${server.url}/first", "1", null, null)
        // A second Room handle opened on the same file name reads the rows that the app's queue
        // writes.
        val dao = Room.databaseBuilder(app(), RequestDb::class.java, "requests.db").build().requestDao()
        waitUntil { onBridgeThread { dao.getAll().firstOrNull()?.attempts } == 1 }
        assertEquals(1, queueLength("a"))

        status = 200
        bridge.enqueueApiPost("a", "${server.url}/second", "2", null, null)
        waitUntil { queueLength("a") == 0 }
        // /first is sent twice: once in the failed round, then again in the round the second
        // enqueue runs, ahead of /second.
        assertEquals(listOf("/first", "/first", "/second"), server.received.map { it.path })
    }
}
