/*
 * Shared WebView setup for activities, where a subclass calls initWebView once with its view. That
 * call applies the settings, registers the subclass's JavaScript bridge and can keep all link
 * navigation inside the view. When that option is on, the back key walks the WebView history and
 * finishes the activity once no history is left.
 */
package showcase.android.ui

import android.annotation.TargetApi
import android.content.pm.ApplicationInfo
import android.os.Build
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient

abstract class BaseWebViewActivity: BaseActivity() {

    protected abstract fun getJsInterface(): Any?

    protected abstract fun getJsInterfaceName(): String?

    private lateinit var webView: WebView
    private var shouldOpenUrlsInternally: Boolean = false

    /**
     * Must run before goBack, because webView is lateinit and reading it before assignment throws.
     */
    protected fun initWebView(webView: WebView, openUrlsInternally: Boolean = false) {
        this.webView = webView
        initWebViewSettings()
        initJsInterface()
        initUrlOpeningLogic(openUrlsInternally)
    }

    private fun initWebViewSettings() {
        // Remote debugging of the web contents is on only when the app is built as debuggable.
        WebView.setWebContentsDebuggingEnabled(applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0)
        webView.settings.apply {
            javaScriptEnabled = true
            allowFileAccessFromFileURLs = false
            allowUniversalAccessFromFileURLs = false
            cacheMode = WebSettings.LOAD_NO_CACHE
            domStorageEnabled = true
            databaseEnabled = true

            setAppCacheEnabled(true)
            mediaPlaybackRequiresUserGesture = false
        }

        webView.webViewClient = WebViewClient()
        webView.webChromeClient = WebChromeClient()
    }

    private fun initJsInterface() {
        val jsInterface = getJsInterface()
        // The bridge is registered only when both the object and its name are non-null.
        if (jsInterface != null) {
            val interfaceName = getJsInterfaceName()
            if (interfaceName != null) {
                webView.addJavascriptInterface(jsInterface, interfaceName)
            }
        }
    }

    private fun initUrlOpeningLogic(openUrlsInternally: Boolean) {
        shouldOpenUrlsInternally = openUrlsInternally
        if (openUrlsInternally) {
            // This replaces the plain client set in initWebViewSettings, so this step must come
            // after it. Every requested URL loads in the same view, and returning true stops the
            // system from handling it.
            webView.webViewClient = object : WebViewClient() {
                @TargetApi(Build.VERSION_CODES.N)
                override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
                    view!!.loadUrl(request!!.url.toString())

                    return true
                }
            }
        }
    }

    override fun onBackPressed() {
        if (shouldOpenUrlsInternally) {
            goBack()
        } else {
            super.onBackPressed()
        }
    }

    protected fun goBack() {
        if (webView.canGoBack()) {
            webView.goBack()
        } else {
            finish()
        }
    }
}
