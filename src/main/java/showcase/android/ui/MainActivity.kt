/*
 * Hosts the main web view and carries events between the web app and the device. Native results
 * reach the web app through callWebApp, which evaluates a global JavaScript call on the UI thread.
 * These results are notification broadcasts received while resumed, contact lists, imported files
 * and the end of external sign-in. Launch and new intents store a URL or notification payload on
 * the shared JsInterface. The public request methods answer later, through the permission and
 * activity result callbacks. A static on ExternalAuthActivity points at the live instance so
 * sign-in can report back.
 */
package showcase.android.ui

import android.Manifest
import android.app.Activity
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.provider.ContactsContract
import android.provider.OpenableColumns
import android.support.v4.app.ActivityCompat
import android.support.v4.content.ContextCompat
import java.io.IOException
import javax.inject.Inject
import kotlinx.android.synthetic.main.activity_main.webview
import org.json.JSONArray
import org.json.JSONObject
import showcase.android.R
import showcase.android.storage.Storage
import showcase.android.ui.dialogs.ContactsPermissionRationale
import showcase.android.util.logD
import showcase.android.web.JsInterface

class MainActivity : BaseWebViewActivity() {

    companion object {
        private const val TAG = "MainActivity"
        private const val EXTRA_NOTIFICATION_DATA = "notification_data"
        private const val ACTION_FCM_NOTIFICATION = "SC_FCM_NOTIFICATION"
        private const val REQUEST_CONTACTS_PERMISSION = 1
        private const val REQUEST_IMPORT_FILE = 2
        private const val IMPORT_FOLDER = "import/"

        /**
         * Opens MainActivity with the notification's data; the data's hash as request code keeps
         * one PendingIntent for each notification.
         */
        fun newNotificationPendingIntent(context: Context, data: String): PendingIntent {
            val intent = Intent(context, MainActivity::class.java)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    .putExtra(EXTRA_NOTIFICATION_DATA, data)
            // FLAG_UPDATE_CURRENT reuses a matching PendingIntent and replaces its extras. Two
            // notifications with equal data, or with data whose hashes collide, therefore share
            // one intent.
            return PendingIntent.getActivity(context, data.hashCode(), intent, PendingIntent.FLAG_UPDATE_CURRENT)
        }
    }

    @Inject
    lateinit var storage: Storage

    @Inject
    lateinit var jsInterface: JsInterface

    /**
     * Broadcasts arriving while the activity is paused are not received. A payload that is not a
     * JSON object makes JSONObject throw JSONException.
     */
    private val notificationReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            intent.getStringExtra(EXTRA_NOTIFICATION_DATA)?.let {
                callWebApp("onNotificationReceived", JSONObject(it))
            }
        }
    }

    override fun getJsInterface(): Any? = jsInterface

    override fun getJsInterfaceName(): String = "ScAndroid"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        // Injection must run before deleteOldData and readIntent below, which use the lateinit
        // fields. Touching those fields earlier throws UninitializedPropertyAccessException.
        applicationComponent.inject(this)
        // onDestroy clears this static only while it still points at this instance.
        ExternalAuthActivity.mainActivity = this

        storage.deleteOldData()
        // The launch intent's values are stored before the page starts loading.
        readIntent(intent)

        initWebView(webview)
        webview.loadUrl(getString(R.string.web_app_url))
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        readIntent(intent)
    }

    private fun readIntent(intent: Intent) {
        // Each value is set only when present, so a later intent without it leaves the earlier
        // value in place.
        intent.dataString?.let { jsInterface.appOpenedWithUrl = it }
        intent.getStringExtra(EXTRA_NOTIFICATION_DATA)?.let { jsInterface.tappedNotificationData = it }
    }

    override fun onResume() {
        super.onResume()
        // Paired with the unregister in onPause. Unregistering a receiver that is not registered
        // throws IllegalArgumentException, so the two calls must stay balanced.
        registerReceiver(notificationReceiver, IntentFilter(ACTION_FCM_NOTIFICATION))
    }

    override fun onPause() {
        unregisterReceiver(notificationReceiver)
        super.onPause()
    }

    override fun onDestroy() {
        // A recreated MainActivity may already have replaced the static. Clearing it only on
        // identity keeps the newer instance reachable.
        if (ExternalAuthActivity.mainActivity === this) {
            ExternalAuthActivity.mainActivity = null
        }
        super.onDestroy()
    }

    /**
     * Calls a global function of the web app; each argument becomes a JSON literal.
     */
    private fun callWebApp(function: String, vararg args: Any?) {
        // Strings are quoted and escaped, null becomes null, and anything else prints through
        // toString. For example, f with "a\"b", null and an empty JSONArray yields
        // f("a\"b",null,[]).
        val literals = args.joinToString(",") {
            when (it) {
                null -> "null"
                is String -> JSONObject.quote(it)
                else -> it.toString()
            }
        }
        logD(TAG, "callWebApp", function)
        // File import calls this from the background thread, so the evaluation is posted to the UI
        // thread. The result callback is null because no return value is read.
        runOnUiThread { webview.evaluateJavascript("$function($literals)", null) }
    }

    fun requestSendContactsToWebView() {
        // Posted so that the permission check, the dialog and the system request all start on the
        // UI thread, whichever thread calls this.
        runOnUiThread {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
                sendContactsToWebView()
            } else if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_CONTACTS)) {
                ContactsPermissionRationale.showDialog(this)
            } else {
                requestContactsPermissionFromSystem()
            }
        }
    }

    /**
     * The answer arrives in onRequestPermissionsResult under REQUEST_CONTACTS_PERMISSION.
     */
    fun requestContactsPermissionFromSystem() {
        ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.READ_CONTACTS), REQUEST_CONTACTS_PERMISSION)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == REQUEST_CONTACTS_PERMISSION) {
            // Android delivers an empty result when the request is interrupted; firstOrNull treats
            // that case as denied. Denial sends the web app an empty list.
            if (grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED) {
                sendContactsToWebView()
            } else {
                callWebApp("onContactSuggestions", JSONArray())
            }
        }
    }

    private fun sendContactsToWebView() {
        val contacts = JSONArray()
        val email = ContactsContract.CommonDataKinds.Email.ADDRESS
        val name = ContactsContract.Contacts.DISPLAY_NAME
        // Rows come from email data, so a contact appears once per email address and a contact
        // without email is left out. A null cursor sends an empty list.
        contentResolver.query(ContactsContract.CommonDataKinds.Email.CONTENT_URI, arrayOf(name, email), null, null, null)?.use {
            while (it.moveToNext()) {
                // Columns are read by projection position: 0 is the name and 1 is the email. A
                // null value leaves its key out, because JSONObject.put with null removes the key.
                contacts.put(JSONObject().put("name", it.getString(0)).put("email", it.getString(1)))
            }
        }
        callWebApp("onContactSuggestions", contacts)
    }

    fun chooseFileToImport() {
        val intent = Intent(Intent.ACTION_GET_CONTENT)
                .setType("*/*")
                .addCategory(Intent.CATEGORY_OPENABLE)
        // The chosen document comes back in onActivityResult under REQUEST_IMPORT_FILE.
        startActivityForResult(intent, REQUEST_IMPORT_FILE)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == REQUEST_IMPORT_FILE) {
            val uri = data?.data
            // Cancel or a result without a URI answers null at once. Otherwise the copy runs on
            // the app's single background thread.
            if (resultCode == Activity.RESULT_OK && uri != null) {
                showcaseApp.executeInBackground(Runnable { importFile(uri) })
            } else {
                callWebApp("onFileImported", null)
            }
        }
    }

    /**
     * Copies the picked content into storage as "import/<its name>"; runs off the UI thread.
     */
    private fun importFile(uri: Uri) {
        // A picked file named notes.txt becomes "import/notes.txt", which is also the string sent
        // to the web app on success. Names are not made unique, so a later file with the same name
        // overwrites the earlier one.
        val path = IMPORT_FOLDER + displayName(uri)
        val imported = try {
            val file = storage.localFile(path)
            // The mkdirs result is ignored. A folder that cannot be created shows up as an
            // IOException when the output stream opens.
            file.parentFile.mkdirs()
            // use closes both streams, even when the copy fails partway.
            contentResolver.openInputStream(uri)!!.use { input -> file.outputStream().use { input.copyTo(it) } }
            path
        } catch (e: IOException) {
            logD(TAG, "importFile", e.message ?: "")
            // On failure the web app receives null, the same answer as on cancel.
            null
        }
        callWebApp("onFileImported", imported)
    }

    private fun displayName(uri: Uri): String {
        // The provider's display name is preferred. A missing row or null column falls back to the
        // URI's last path segment, and then to "file".
        contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use {
            if (it.moveToFirst() && !it.isNull(0)) {
                return it.getString(0)
            }
        }
        return uri.lastPathSegment ?: "file"
    }

    fun notifyExternalAuthWindowClosed(url: String?, error: String?) {
        // Either value may be null and then reaches the web app as JSON null, as in
        // onExternalAuthWindowClosed(null,null).
        callWebApp("onExternalAuthWindowClosed", url, error)
    }
}
