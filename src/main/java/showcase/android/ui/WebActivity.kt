/*
 * Hosts a full-screen WebView that loads the URL passed in through launch, with an overlay back
 * button that calls goBack. The injected JsInterface and the name ScAndroid are handed to
 * BaseWebViewActivity through the two overrides at the end of the class.
 */
package showcase.android.ui

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import javax.inject.Inject
import kotlinx.android.synthetic.main.activity_web.overlay_back_button
import kotlinx.android.synthetic.main.activity_web.webview
import showcase.android.R
import showcase.android.web.JsInterface

class WebActivity : BaseWebViewActivity() {

    @Inject
    lateinit var jsInterface: JsInterface

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_web)
        applicationComponent.inject(this)

        val url = intent.getStringExtra(EXTRA_URL)

        initWebView(webview, true)
        // Without the extra, the WebView is still set up, but nothing is loaded.
        if (url != null) {
            webview.loadUrl(url)
        }
        enableFullscreen()
        overlay_back_button.setOnClickListener { goBack() }

    }

    companion object {
        const val EXTRA_URL = "url"

        /**
         * Unlike PdfActivity.launch, this starts the activity without scene-transition options.
         */
        fun launch(activity: Activity, url: String) {
            val intent = Intent(activity, WebActivity::class.java)
            intent.putExtra(EXTRA_URL, url)
            activity.startActivity(intent)
        }
    }

    override fun getJsInterface(): Any? = jsInterface

    override fun getJsInterfaceName(): String = "ScAndroid"
}
