/*
 * Shows a stored HTML bundle, addressed by a ".html.zip" path, in a full-screen web view. Callers
 * start it through launch with the path as an intent extra. onCreate strips the suffix, asks
 * storage for the URI of index.html under that path and loads it. A missing path, a wrong suffix
 * or an unresolved URI closes the activity at once.
 */
package showcase.android.ui

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.webkit.WebView
import android.widget.ImageView

import javax.inject.Inject

import showcase.android.R
import showcase.android.storage.Storage

class HtmlZipActivity : BaseWebViewActivity() {

  companion object {

    const val EXTRA_PATH = "path"

    const val PATH_EXTENSION = ".html.zip"

    const val INDEX_FILE = "index.html"

    fun launch(activity: Activity, path: String) {
      val intent = Intent(activity, HtmlZipActivity::class.java)
      intent.putExtra(EXTRA_PATH, path)
      activity.startActivity(intent)
    }
  }

  @Inject
  lateinit var storage: Storage

  override fun getJsInterfaceName(): String? = null

  override fun getJsInterface(): Any? = null

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.activity_web)
    // Injection must come before storage is read further down, or the lateinit property throws.
    applicationComponent.inject(this)

    var pathCorrect = false

    intent.getStringExtra(EXTRA_PATH)?.let { path ->
      if (path.endsWith(PATH_EXTENSION)) {
        // For example, "docs/guide.html.zip" becomes "docs/guide" before the index lookup.
        val replacedPath = path.removeSuffix(PATH_EXTENSION)

        val uri = storage.findFileUri(replacedPath, INDEX_FILE)

        if (uri != null) {
          pathCorrect = true
          initWebView(findViewById<WebView>(R.id.webview), true)
          findViewById<WebView>(R.id.webview).loadUrl(uri)
          enableFullscreen()
          findViewById<ImageView>(R.id.overlay_back_button).setOnClickListener { goBack() }
        }
      }
    }

    // Stays false unless the URI was found and loaded.
    if (!pathCorrect) {
      // the activity was erroneously opened by intent
      finish()
    }
  }
}
