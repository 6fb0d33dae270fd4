/*
 * Checks what MainActivity sends to the web app by reading the last script its web view evaluated.
 * It covers contact suggestions through the permission and rationale paths, and file import with
 * cancel. It also covers push messages received and tapped, the push token, and the sign-in window
 * closing by redirect or back button. Scripts are posted to the main looper, so lastScript idles
 * the looper before reading.
 */
package showcase.android

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.app.Notification
import android.app.NotificationManager
import android.content.ContentProvider
import android.content.ContentValues
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.Looper
import android.view.View
import android.webkit.WebView
import com.google.firebase.messaging.RemoteMessage
import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowContentResolver
import org.robolectric.shadows.ShadowDialog
import showcase.android.fcm.ShowcaseFcmService
import showcase.android.ui.ExternalAuthActivity

@RunWith(RobolectricTestRunner::class)
class MainScreenEventsTest {

    private val controller = startMain()
    private val main = controller.get()
    private val bridge = main.jsInterface
    private val webView = shadowOf(main.findViewById<WebView>(R.id.webview))

    private fun lastScript(): String? {
        // Runs the posted evaluateJavascript calls; without this the previous script would still
        // be the last one.
        shadowOf(Looper.getMainLooper()).idle()
        return webView.lastEvaluatedJavascript
    }

    /** The device's contacts, as the contacts provider gives them. */
    private class Contacts : ContentProvider() {
        override fun onCreate() = true
        override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?): Cursor =
                MatrixCursor(projection).apply {
                    addRow(arrayOf("Ann", "ann@example.org"))
                    addRow(arrayOf("Bob", "bob@example.org"))
                }
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
    }

    @Test
    fun contactSuggestionsAskPermissionThenSendContacts() {
        // Registered under the contacts authority so that the activity's email query reaches this
        // provider.
        ShadowContentResolver.registerProviderInternal("com.android.contacts", Contacts())

        bridge.getContactSuggestions()
        // With no permission and no rationale, the first call asks the system.
        val request = shadowOf(main).lastRequestedPermission
        assertArrayEquals(arrayOf(Manifest.permission.READ_CONTACTS), request.requestedPermissions)
        // Denial sends an empty list.
        main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        assertEquals("onContactSuggestions([])", lastScript())

        // With the rationale flag on, the next call shows the dialog instead of asking the system.
        shadowOf(app().packageManager).setShouldShowRequestPermissionRationale(Manifest.permission.READ_CONTACTS, true)
        bridge.getContactSuggestions()
        shadowOf(Looper.getMainLooper()).idle()
        val rationale = ShadowDialog.getLatestDialog() as AlertDialog
        rationale.onBackPressed()
        // Back does not dismiss the rationale; it stays showing.
        assertTrue(rationale.isShowing)
        rationale.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // The negative button still leads to a new system request.
        assertNotSame(request, shadowOf(main).lastRequestedPermission)

        // Once the permission is granted, contacts go straight to the web app in provider order.
        shadowOf(app()).grantPermissions(Manifest.permission.READ_CONTACTS)
        bridge.getContactSuggestions()
        assertEquals("""onContactSuggestions([{"name":"Ann","email":"ann@example.org"},{"name":"Bob","email":"bob@example.org"}])""", lastScript())
    }

    @Test
    fun pickedFileIsImportedAndCancelSendsNull() {
        // The import keeps the picked file's name under import/.
        val picked = File(app().cacheDir, "notes.txt").apply { writeText("imported bytes") }

        bridge.chooseFileToImportPrompt()
        val pick = shadowOf(main).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.action)
        shadowOf(main).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picked)))
        // The copy runs on the background thread, so the test waits for a script to appear.
        waitUntil { webView.lastEvaluatedJavascript != null }
        assertEquals("onFileImported(${JSONObject.quote("import/notes.txt")})", lastScript())
        assertEquals("imported bytes", File(app().filesDir, "import/notes.txt").readText())

        bridge.chooseFileToImportPrompt()
        shadowOf(main).receiveResult(shadowOf(main).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        // Cancel answers null without starting a copy.
        assertEquals("onFileImported(null)", lastScript())
    }

    @Test
    fun pushShowsNotificationReachesWebAppAndIsTapped() {
        // The title and body fill the notification, and showcase_id 42 in the JSON body becomes
        // its id.
        val data = mapOf(
                "pinpoint.notification.title" to "Title",
                "pinpoint.notification.body" to "Body",
                "pinpoint.jsonBody" to """{"showcase_id":"42"}""")
        val service = Robolectric.buildService(ShowcaseFcmService::class.java).create().get()
        service.onMessageReceived(RemoteMessage(data))
        val json = JSONObject(data).toString()
        // The web app receives all of the message data as one JSON object.
        assertEquals("onNotificationReceived($json)", lastScript())
        service.onMessageReceived(RemoteMessage(mapOf("pinpoint.jsonBody" to "{}")))

        val notifications = shadowOf(app().getSystemService(NotificationManager::class.java))
        // The second message, which has no title or id, still posts a notification, making two.
        assertEquals(2, notifications.size())
        val notification = notifications.getNotification(42)
        assertEquals("Title", notification.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("Body", notification.extras.getString(Notification.EXTRA_TEXT))

        // Delivering the notification's saved intent as a new intent stores its data for
        // getTappedNotification.
        controller.newIntent(shadowOf(notification.contentIntent).savedIntent)
        assertEquals(json, bridge.getTappedNotification())
        bridge.clearNotifications()
        assertEquals(0, notifications.size())

        val token = bridge.getPushNotificationToken(1)
        // The token stays the same across calls until unregistering replaces it.
        assertEquals(token, bridge.getPushNotificationToken(1))
        bridge.unregisterForPushNotifications()
        assertNotEquals(token, bridge.getPushNotificationToken(1))
    }

    @Test
    fun signInWindowClosesOnRedirectOrBackAndTellsWebApp() {
        bridge.openAuthenticationWindow("https://auth.example.org/login", false)
        val opened = shadowOf(main).nextStartedActivity
        // The sign-in activity is built from the exact intent MainActivity started.
        val auth = Robolectric.buildActivity(ExternalAuthActivity::class.java, opened).setup().get()
        val authView = auth.findViewById<WebView>(R.id.webview)
        assertEquals("https://auth.example.org/login", shadowOf(authView).lastLoadedUrl)

        val redirect = "showcaseworkshop://login-oauth2?code=1"
        // The redirect using the app's own scheme is intercepted. It closes the window and reaches
        // the web app as the URL with a null error.
        assertTrue(shadowOf(authView).webViewClient.shouldOverrideUrlLoading(authView, webRequest(redirect)))
        assertTrue(auth.isFinishing)
        assertEquals("onExternalAuthWindowClosed(${JSONObject.quote(redirect)},null)", lastScript())

        // After MainActivity is recreated, closing the window must still reach the new instance.
        controller.recreate()
        val again = Robolectric.buildActivity(ExternalAuthActivity::class.java, opened).setup().get()
        again.findViewById<View>(R.id.overlay_back_button).performClick()
        assertTrue(again.isFinishing)
        shadowOf(Looper.getMainLooper()).idle()
        // Reads the new activity's web view, since the shadow held in webView belongs to the
        // destroyed instance.
        assertEquals("onExternalAuthWindowClosed(null,null)", shadowOf(controller.get().findViewById<WebView>(R.id.webview)).lastEvaluatedJavascript)
    }
}
