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
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast
import kotlinx.android.synthetic.main.activity_external_auth.*
import showcase.android.R
import showcase.android.util.logD

class ExternalAuthActivity : BaseActivity() {

    companion object {
        private const val TAG = "ExternalAuthActivity"
        const val EXTRA_URL = "url"

        /**
         * Set only by launch when the caller is a MainActivity; any other caller leaves the
         * previous value in place.
         */
        var mainActivity: MainActivity? = null

        fun launch(activity: Activity, url: String) {
            val intent = Intent(activity, ExternalAuthActivity::class.java)
            intent.putExtra(EXTRA_URL, url)
            // The scene transition bundle works with the Explode transitions that onCreate
            // applies.
            activity.startActivity(intent, ActivityOptions.makeSceneTransitionAnimation(activity).toBundle())
            if (activity is MainActivity) {
                mainActivity = activity
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // requestFeature must run before setContentView, or the framework throws.
        applyTransitions()

        setContentView(R.layout.activity_external_auth)
        applicationComponent.inject(this)

        val url = intent.getStringExtra(EXTRA_URL)


        webview.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
                if (request != null) {
                    logD(TAG, request.url.toString())

                    val interceptedUrl = request.url.toString()
                    if (interceptedUrl.startsWith("showcaseworkshop://login-oauth2")) {
                        mainActivity?.notifyExternalAuthWindowClosed(interceptedUrl, null)
                        finish()
                        return true
                    }
                }
                // Returning false lets the WebView load every other URL itself.
                return false
            }
        }

        webview.settings.apply {
            loadWithOverviewMode = true
            useWideViewPort = true

            cacheMode = WebSettings.LOAD_DEFAULT
            allowFileAccessFromFileURLs = true
            allowUniversalAccessFromFileURLs = true
            allowFileAccess = true
            allowContentAccess = true
        }

        WebView.setWebContentsDebuggingEnabled(false)

        // This block runs after the earlier one, so both file-URL access settings end up false,
        // while allowFileAccess and allowContentAccess stay true.
        webview.settings.apply {
            javaScriptEnabled = true
            allowFileAccessFromFileURLs = false
            allowUniversalAccessFromFileURLs = false

            domStorageEnabled = true
            databaseEnabled = true
            setAppCacheEnabled(true)
            mediaPlaybackRequiresUserGesture = false
        }

        // Lets elements on the page, e.g. buttons, take focus
        webview.isFocusable = true
        webview.isFocusableInTouchMode = true
        webview.scrollBarStyle = View.SCROLLBARS_INSIDE_OVERLAY
        webview.webChromeClient = WebChromeClient()

        url?.let {
            webview.loadUrl(url)
        }

        // Go back button
        overlay_back_button.setOnClickListener {
            mainActivity?.notifyExternalAuthWindowClosed(null, null)
            finish()
        }
    }

    private fun applyTransitions() {
        with(window) {
            requestFeature(Window.FEATURE_CONTENT_TRANSITIONS)
            enterTransition = Explode()
            exitTransition = Explode()
        }
    }

    override fun onLowMemory() {
        // The screen closes here without calling notifyExternalAuthWindowClosed.
        Toast.makeText(this, R.string.low_memory_file_is_too_large, Toast.LENGTH_LONG).show()
        finish()
    }
}
