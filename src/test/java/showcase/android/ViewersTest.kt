/*
 * Drives each viewer that the JavaScript bridge on MainActivity can open. Each bridge call records
 * the next started intent, and the test then builds that intent into the viewer activity with
 * Robolectric and inspects it. The tests cover a web page with link following and back navigation,
 * and an HTML zip shown full screen from its extracted index. They also cover a PDF viewer whose
 * WebViewClient serves the viewer page and files under resources but refuses paths that climb out.
 * The last test hands URLs or local files to other apps.
 */
package showcase.android

import android.content.Intent
import android.net.Uri
import android.view.View
import android.webkit.MimeTypeMap
import android.webkit.WebView
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import showcase.android.ui.HtmlZipActivity
import showcase.android.ui.PdfActivity
import showcase.android.ui.WebActivity

@RunWith(RobolectricTestRunner::class)
class ViewersTest {

    /**
     * Built as a property initializer, so under JUnit each test method gets its own started
     * MainActivity and bridge.
     */
    private val main = startMain().get()
    private val bridge = main.jsInterface

    /**
     * Writes text under the app's filesDir, making missing parent folders first, and returns the
     * File; paths are relative, as the bridge receives them.
     */
    private fun file(path: String, text: String) = File(app().filesDir, path).apply {
        parentFile!!.mkdirs()
        writeText(text)
    }

    /**
     * The shadow records the URL of the last load call, so this is what the activity asked to
     * load, not proof that a page rendered.
     */
    private fun WebView.loaded() = shadowOf(this).lastLoadedUrl

    @Test
    fun webPageOpensWithBridgeFollowsLinksAndGoesBack() {
        bridge.displayWeburl("https://example.org/page")
        val web = Robolectric.buildActivity(WebActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        val webView = web.findViewById<WebView>(R.id.webview)
        assertEquals("https://example.org/page", webView.loaded())
        assertSame(bridge, shadowOf(webView).getJavascriptInterface("ScAndroid"))

        // Invokes the client as the WebView would on a link tap; the test expects the same WebView
        // to load the new URL itself.
        shadowOf(webView).webViewClient.shouldOverrideUrlLoading(webView, webRequest("https://example.org/next"))
        assertEquals("https://example.org/next", webView.loaded())
        // Two history entries let the first back press go back inside the WebView; afterwards only
        // one entry remains, so the second press finishes the activity.
        shadowOf(webView).pushEntryToHistory("https://example.org/page")
        shadowOf(webView).pushEntryToHistory("https://example.org/next")

        val back = web.findViewById<View>(R.id.overlay_back_button)
        back.performClick()
        assertEquals(1, shadowOf(webView).goBackInvocations)
        back.performClick()
        assertTrue(web.isFinishing)
    }

    @Test
    fun htmlZipShowsItsIndexFullScreenOrCloses() {
        // The bridge gets x.html.zip while the index lies at x/sub/index.html, so the expected URL
        // shows the viewer finding index.html in a subfolder of x.
        val index = file("x/sub/index.html", "<p>x</p>")
        bridge.displayHtmlZip("x.html.zip")
        val viewer = Robolectric.buildActivity(HtmlZipActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        val webView = viewer.findViewById<WebView>(R.id.webview)
        assertEquals(Uri.fromFile(index).toString(), webView.loaded())
        assertTrue(viewer.isFullscreen())

        // x.zip lacks the .html.zip ending, and y.html.zip has no extracted folder; in both cases
        // the activity must finish during onCreate.
        for (path in listOf("x.zip", "y.html.zip")) {
            val intent = Intent(app(), HtmlZipActivity::class.java).putExtra(HtmlZipActivity.EXTRA_PATH, path)
            assertTrue(path, Robolectric.buildActivity(HtmlZipActivity::class.java, intent).create().get().isFinishing)
        }
    }

    @Test
    fun pdfViewerServesViewerAndResourcesOnlyAndIsDismissed() {
        file("resources/a.pdf", "%PDF-1.4")
        // Lies outside resources, so the request below that climbs out with .. can show the client
        // refuses it.
        file("secret.txt", "secret")
        bridge.displayPdf("resources/a.pdf")
        val pdf = Robolectric.buildActivity(PdfActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        val webView = pdf.findViewById<WebView>(R.id.webview)
        // The PDF path travels in the URL fragment of a page on the android.pdfapp.example host,
        // whose requests the WebViewClient answers itself, as the fetches below show.
        assertEquals("https://android.pdfapp.example/index.html#pdf=/resources/a.pdf", webView.loaded())

        val client = shadowOf(webView).webViewClient
        fun fetch(path: String) = client.shouldInterceptRequest(webView, webRequest("https://android.pdfapp.example$path"))
        val document = fetch("/resources/a.pdf")!!
        assertEquals("application/pdf", document.mimeType)
        assertEquals("%PDF-1.4", document.data.reader().readText())
        assertTrue(fetch("/index.html")!!.data.reader().readText().contains("#pdf="))
        // Null means the client does not answer this request at all, unlike the missing script,
        // which gets a 404 response.
        assertNull(fetch("/resources/../secret.txt"))
        assertEquals(404, fetch("/missing.js")!!.statusCode)

        bridge.dismissPdf()
        assertTrue(pdf.isFinishing)
    }

    @Test
    fun openExternallyViewsUrlOrSharedFileOrToastsWhenNoApp() {
        bridge.openExternally("https://example.org/a", null, null)
        val url = shadowOf(app()).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, url.action)
        assertEquals(Uri.parse("https://example.org/a"), url.data)

        file("docs/report.pdf", "%PDF-1.4")
        // Maps the pdf extension in Robolectric's MimeTypeMap so the bridge can derive
        // application/pdf from the file name.
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("pdf", "application/pdf")
        bridge.openExternally("docs/report.pdf", null, "report.pdf")
        val local = shadowOf(app()).nextStartedActivity
        // The local file is shared as a content URI whose files segment maps filesDir, and the
        // intent grants read permission, so the receiving app can open it.
        assertEquals(Uri.parse("content://showcase.android.my.package.name.provider/files/docs/report.pdf"), local.data)
        assertEquals("application/pdf", local.type)
        assertTrue(local.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)

        // From here, a start that no activity resolves fails, so the same call must now show a
        // toast naming the file.
        shadowOf(app()).checkActivities(true)
        bridge.openExternally("docs/report.pdf", null, "report.pdf")
        assertTrue(ShadowToast.getTextOfLatestToast().contains("report.pdf"))
    }
}
