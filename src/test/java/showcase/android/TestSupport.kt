package showcase.android

import android.app.Activity
import android.net.Uri
import android.os.Looper
import android.view.WindowManager
import android.webkit.WebResourceRequest
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.Closeable
import java.net.InetSocketAddress
import java.util.concurrent.Callable
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import showcase.android.ui.MainActivity

fun app() = RuntimeEnvironment.getApplication() as ShowcaseApp

/** Starts and resumes MainActivity as the launcher does; its bridge is the app's JsInterface. */
fun startMain(): ActivityController<MainActivity> = Robolectric.buildActivity(MainActivity::class.java).setup()

fun Activity.isFullscreen() = window.attributes.flags and WindowManager.LayoutParams.FLAG_FULLSCREEN != 0

/** Runs the UI thread's queue until [condition] holds, for 10 s at most. */
fun waitUntil(condition: () -> Boolean) {
    val deadline = System.currentTimeMillis() + 10_000
    while (!condition()) {
        check(System.currentTimeMillis() < deadline) { "condition not met in time" }
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(10)
    }
}

/** Calls the bridge as the web app does: from a thread other than the UI thread. */
fun <T> onBridgeThread(call: () -> T): T = Executors.newSingleThreadExecutor().submit(Callable(call)).get()

/** A GET request as a WebView hands it to its WebViewClient. */
fun webRequest(url: String): WebResourceRequest = object : WebResourceRequest {
    override fun getUrl(): Uri = Uri.parse(url)
    override fun isForMainFrame() = true
    override fun isRedirect() = false
    override fun hasGesture() = false
    override fun getMethod() = "GET"
    override fun getRequestHeaders(): Map<String, String> = emptyMap()
}

class Received(val path: String, val body: String, val contentType: String?, val authorization: String?)

/** An HTTP server on 127.0.0.1 that records each request and lets [respond] answer it. */
class LocalServer(private val respond: (HttpExchange) -> Unit) : Closeable {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    val received = CopyOnWriteArrayList<Received>()
    val url = "http://127.0.0.1:${server.address.port}"

    init {
        server.executor = Executors.newCachedThreadPool()
        server.createContext("/") { exchange ->
            val headers = exchange.requestHeaders
            val body = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
            received.add(Received(exchange.requestURI.path, body, headers.getFirst("Content-Type"), headers.getFirst("Authorization")))
            respond(exchange)
            exchange.close()
        }
        server.start()
    }

    override fun close() = server.stop(0)
}

fun HttpExchange.reply(status: Int, body: ByteArray = ByteArray(0)) {
    sendResponseHeaders(status, if (body.isEmpty()) -1 else body.size.toLong())
    responseBody.write(body)
}
