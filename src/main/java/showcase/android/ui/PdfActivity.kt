/*
 * Shows a PDF inside a WebView by loading an HTML viewer page whose files the activity serves
 * itself. onCreate wipes earlier WebView storage and installs a WebViewClient that answers
 * requests for the viewer's host from bundled assets or from files under the app's resources
 * directory. It then configures the settings and loads the viewer with the requested path in the
 * URL fragment. Callers start it through launch, which passes the path as an extra along with a
 * scene-transition bundle that matches the Explode transitions set before the layout is inflated.
 */
package showcase.android.ui

import android.app.Activity
import android.app.ActivityOptions
import android.content.Intent
import android.os.Bundle
import android.transition.Explode
import android.view.View
import android.view.Window
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebStorage
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.InputStream
import kotlinx.android.synthetic.main.activity_pdf.webview
import showcase.android.R
import showcase.android.util.logD

class PdfActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // This must run before setContentView, because Window.requestFeature throws once content
        // has been set.
        applyTransitions()
        setContentView(R.layout.activity_pdf)
        applicationComponent.inject(this)

        // The path goes after the '#', so it never appears in the request path the client
        // intercepts; a missing extra is concatenated as the text "null".
        val pdfPath = "https://android.pdfapp.example/index.html#pdf=/" + intent.getStringExtra(EXTRA_PATH)
        // Storage, cache, form data and history are wiped so nothing from an earlier viewer
        // session carries over.
        WebStorage.getInstance().deleteAllData()
        webview.clearCache(true)
        webview.clearFormData()
        webview.clearHistory()
        webview.webViewClient = object : WebViewClient() {

            // Serves the viewer's own host from bundled assets, or from app files under /resources/
            override fun shouldInterceptRequest(view: WebView?, request: WebResourceRequest?): WebResourceResponse? {
                if (request != null) {
                    val url = request.url.toString()
                    logD(TAG, url)
                    // The mime type defaults to text/html and is picked by suffix; for example,
                    // /viewer.js gives text/javascript.
                    val path = request.url.path.toString()
                    var mimeType = "text/html"
                    if (path.endsWith(".pdf")) mimeType = "application/pdf"
                    if (path.endsWith(".js")) mimeType = "text/javascript"
                    if (path.endsWith(".css")) mimeType = "text/css"
                    if (path.endsWith(".properties")) mimeType = "text/plain"
                    if (request.url.host == "android.pdfapp.example") {
                        when {
                            path.startsWith("/resources/") -> {
                                // Both sides are canonicalized so '..' segments are resolved
                                // before the prefix check. /resources/a.pdf maps to
                                // filesDir/resources/a.pdf, while a path that resolves outside
                                // that directory, or a file that does not exist, falls through to
                                // the default handling at the end.
                                val resourcesDir = File(showcaseApp.filesDir, "resources").canonicalFile
                                val file = File(showcaseApp.filesDir, path).canonicalFile
                                if (file.path.startsWith(resourcesDir.path + File.separator) && file.exists()) {
                                    val fileStream = FileInputStream(file)
                                    return WebResourceResponse(mimeType, "utf-8", fileStream)
                                }
                            }
                            else -> {
                                // The request path keeps its leading slash, so /index.html opens
                                // the asset web/index.html.
                                val assetPath = "web$path"
                                logD(TAG, "hi $assetPath")
                                val stream: InputStream
                                try {
                                    stream = showcaseApp.assets.open(assetPath)
                                } catch (e: FileNotFoundException) {
                                    // A missing asset is answered with a 404 and no body, so the
                                    // WebView does not fetch it from the network.
                                    return WebResourceResponse(mimeType, "utf-8", 404, "not found", null, null)
                                }
                                return WebResourceResponse(mimeType, "utf-8", stream)
                            }
                        }
                    }
                }
                // Null requests and requests for any other host get the default WebViewClient
                // handling.
                return super.shouldInterceptRequest(view, request)
            }
        }
        val webSettings = webview.settings
        webSettings.loadWithOverviewMode = true
        webSettings.useWideViewPort = true
        webSettings.cacheMode = WebSettings.LOAD_DEFAULT
        webSettings.allowFileAccessFromFileURLs = true
        webSettings.allowUniversalAccessFromFileURLs = true
        webSettings.allowFileAccess = true
        webSettings.allowContentAccess = true
        WebView.setWebContentsDebuggingEnabled(false)
        webSettings.javaScriptEnabled = true
        webSettings.allowFileAccessFromFileURLs = true
        webSettings.allowUniversalAccessFromFileURLs = true

        // This replaces the LOAD_DEFAULT set above; the later assignment is the one in effect.
        webSettings.cacheMode = WebSettings.LOAD_NO_CACHE
        webSettings.domStorageEnabled = true
        webSettings.databaseEnabled = true
        webSettings.setAppCacheEnabled(true)
        webSettings.mediaPlaybackRequiresUserGesture = false
        webview.isFocusable = true
        webview.isFocusableInTouchMode = true
        webview.scrollBarStyle = View.SCROLLBARS_INSIDE_OVERLAY

        webview.webChromeClient = WebChromeClient()

        webview.loadUrl(pdfPath)
        enableFullscreen()
    }

    private fun applyTransitions() {
        window.requestFeature(Window.FEATURE_CONTENT_TRANSITIONS)
        window.enterTransition = Explode()
        window.exitTransition = Explode()
    }

    override fun onLowMemory() {
        // When the system reports low memory, the viewer tells the user the file is too large and
        // closes.
        Toast.makeText(this, R.string.low_memory_file_is_too_large, Toast.LENGTH_LONG).show()
        finish()
    }

    companion object {
        const val EXTRA_PATH = "path"
        private const val TAG = "PdfActivity"

        /**
         * The scene-transition options built from the caller are what make the Explode enter
         * transition play.
         */
        fun launch(activity: Activity, path: String) {
            val intent = Intent(activity, PdfActivity::class.java)
            intent.putExtra(EXTRA_PATH, path)

            activity.startActivity(intent, ActivityOptions.makeSceneTransitionAnimation(activity).toBundle())
        }
    }
}
