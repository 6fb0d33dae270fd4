/*
 * Checks in one Robolectric run what a deep-link start of MainActivity does. Its web view loads
 * the configured web app URL with file-URL access turned off. The bridge is the same object that a
 * later WebActivity gets. getAppInfo reports the opening URL. A database and a file left from
 * before are gone.
 */
package showcase.android

import android.content.Intent
import android.net.Uri
import android.webkit.WebView
import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import showcase.android.ui.MainActivity
import showcase.android.ui.WebActivity

@RunWith(RobolectricTestRunner::class)
class StartTest {

    @Test
    fun startLoadsWebAppWithBridgeKeepsUrlAndRemovesOldData() {
        val app = RuntimeEnvironment.getApplication() as ShowcaseApp
        // An empty database and a file are made before launch, so the last checks show that
        // startup deleted them rather than that they never existed.
        app.openOrCreateDatabase("ShowcaseDB.db", 0, null).close()
        val oldFile = File(app.filesDir, "old.txt").apply { writeText("old") }

        val intent = Intent(Intent.ACTION_VIEW, Uri.parse("showcaseworkshop://open/x"), app, MainActivity::class.java)
        val main = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()

        val webView = shadowOf(main.findViewById<WebView>(R.id.webview))
        assertEquals(app.getString(R.string.web_app_url), webView.lastLoadedUrl)
        val settings = main.findViewById<WebView>(R.id.webview).settings
        assertFalse(settings.allowFileAccessFromFileURLs || settings.allowUniversalAccessFromFileURLs)
        val bridge = webView.getJavascriptInterface("ScAndroid")
        assertSame(main.jsInterface, bridge)
        // WebActivity is started separately and after MainActivity, yet it must hold the very same
        // bridge object, not a new one.
        val web = Robolectric.buildActivity(WebActivity::class.java, Intent(app, WebActivity::class.java)).setup().get()
        assertSame(bridge, web.jsInterface)

        assertEquals("showcaseworkshop://open/x", JSONObject(main.jsInterface.getAppInfo()).getString("appOpenedWithUrl"))
        assertFalse(app.databaseList().any { it.startsWith("ShowcaseDB") })
        assertFalse(oldFile.exists())
    }
}
