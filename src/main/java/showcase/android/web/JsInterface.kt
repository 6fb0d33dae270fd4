/*
 * Exposes native storage, downloads, queued API posts, screens, notifications and device info to
 * page JavaScript through methods marked @JavascriptInterface. Most methods log the call and then
 * hand their arguments to Storage, Downloader or Api, returning the result unchanged or as JSON
 * text. Methods that show a screen act on app.currentActivity and do nothing when it is null. Two
 * fields, appOpenedWithUrl and tappedNotificationData, are set from outside and only read here by
 * getAppInfo and getTappedNotification.
 */
package showcase.android.web

import android.app.NotificationManager
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Build
import android.support.v4.content.FileProvider
import android.text.TextUtils
import android.webkit.JavascriptInterface
import android.webkit.MimeTypeMap
import android.widget.Toast

import com.google.firebase.iid.FirebaseInstanceId

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

import showcase.android.ShowcaseApp
import showcase.android.api.Api
import showcase.android.network.Downloader
import showcase.android.storage.Storage
import showcase.android.ui.ExternalAuthActivity
import showcase.android.ui.HtmlZipActivity
import showcase.android.ui.MainActivity
import showcase.android.ui.PdfActivity
import showcase.android.ui.WebActivity
import showcase.android.util.clearUser
import showcase.android.util.logD
import showcase.android.util.setUser

/**
 * One instance is shared (see WebModule). Its bridge methods are called on the WebView's
 * JavaBridge thread, not the main thread, so anything they touch may be used from two threads at
 * once.
 */
class JsInterface(
        private val app: ShowcaseApp,
        private val storage: Storage,
        private val downloader: Downloader,
        private val api: Api) {

    companion object {
        private const val TAG = "JsInterface"
    }


    /**
     * Reported to the page by getAppInfo; while null the key is left out of that JSON, because
     * JSONObject.put with a null value removes the mapping.
     */
    var appOpenedWithUrl: String? = null


    /**
     * Volatile so that a value written on another thread is seen by the bridge thread that reads
     * it in getTappedNotification.
     */
    @Volatile
    var tappedNotificationData: String? = null


    @JavascriptInterface
    fun checkFileExists(path: String): Boolean {
        logD(TAG, "fileExists", path)
        return storage.checkFileExists(path)
    }

    @JavascriptInterface
    fun getTextFile(path: String): String? {
        logD(TAG, "getTextFile", path)
        return storage.getTextFile(path)
    }

    @JavascriptInterface
    fun putTextFile(path: String, contents: String): String {
        logD(TAG, "putTextFile", path)
        return storage.putTextFile(path, contents)
    }

    /**
     * deleteFile and deleteFolder both end in storage.delete, so the page gets the same result for
     * either kind of path.
     */
    @JavascriptInterface
    fun deleteFile(path: String): String {
        logD(TAG, "deleteFile", path)
        return storage.delete(path)
    }

    @JavascriptInterface
    fun deleteFolder(path: String): String {
        logD(TAG, "deleteFolder", path)
        return storage.delete(path)
    }

    /**
     * The storage listing is wrapped in a JSONArray so the page receives JSON text rather than a
     * Java object it cannot read.
     */
    @JavascriptInterface
    fun getFolderContent(path: String): String {
        logD(TAG, "getFolderContent", path)
        val folderContent = storage.getFolderContent(path)
        return JSONArray(folderContent).toString()
    }

    @JavascriptInterface
    fun findFileInDirOrSubDirs(dirPath: String, filePath: String): String? {
        return storage.findFileUri(dirPath, filePath)
    }

    @JavascriptInterface
    fun getFolderSize(dirPath: String): Long {
        logD(TAG, "getFolderSize", dirPath)
        return storage.getFolderSize(dirPath)
    }

    /**
     * Only MainActivity can show the import chooser; from any other screen, or with no current
     * activity, the call does nothing.
     */
    @JavascriptInterface
    fun chooseFileToImportPrompt() {
        logD(TAG, "chooseFileToImportPrompt")
        app.currentActivity?.let {
            if (it is MainActivity) {
                it.chooseFileToImport()
            }
        }
    }

    @JavascriptInterface
    fun enqueueDownload(batchUuid: String, url: String, path: String) {
        logD(TAG, "enqueueDownload", batchUuid, url, path)
        downloader.enqueueDownload(batchUuid, url, path)
    }

    @JavascriptInterface
    fun downloadBatchStatus(batchUuid: String) : Int {
        logD(TAG, "downloadBatchStatus", batchUuid)
        return downloader.downloadBatchStatus(batchUuid)
    }

    @JavascriptInterface
    fun cancelDownload(batchUuid: String) {
        logD(TAG, "cancelDownload", batchUuid)
        downloader.cancelDownload(batchUuid)
    }

    @JavascriptInterface
    fun downloadBinaryFile(url: String, path: String): String {
        logD(TAG, "downloadBinaryFile", url, path)
        return downloader.immediateDownload(url, path)
    }

    /**
     * Maps the active network to "wifi", "cellular" or "unknown", with ethernet also reported as
     * "wifi". On API 23+ the first matching transport wins in the order wifi, cellular, ethernet;
     * older devices use the deprecated NetworkInfo.type. With no active network the result stays
     * "unknown".
     */
    @JavascriptInterface
    fun getNetworkConnectionType(): String {
        var connectionType = "unknown"
        val connectivityMgr = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            connectivityMgr.activeNetwork?.let { network ->
                connectionType = connectivityMgr.getNetworkCapabilities(network)?.run {
                    when {
                        hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "wifi"
                        hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "cellular"
                        hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> "wifi"
                        else -> "unknown"
                    }
                } ?: "unknown"
            }
        } else {
            @Suppress("DEPRECATION")
            connectionType = connectivityMgr.activeNetworkInfo?.run {
                when (type) {
                    ConnectivityManager.TYPE_MOBILE -> "cellular"
                    ConnectivityManager.TYPE_WIFI -> "wifi"
                    ConnectivityManager.TYPE_ETHERNET -> "wifi"
                    else -> "unknown"
                }
            } ?: "unknown"
        }

        return connectionType
    }

    @JavascriptInterface
    fun enqueueApiPost(type: String, url: String, body: String, authorizationHeader: String? = null, contentType: String? = null) {
        logD(TAG, "enqueueApiPost", type, url)
        api.enqueueApiPost(type, url, body, authorizationHeader, contentType)
    }

    @JavascriptInterface
    fun getApiPostQueueLength(type: String): Int {
        logD(TAG, "getApiPostQueueLength", type)
        return api.getApiPostQueueLength(type)
    }

    @JavascriptInterface
    fun displayWeburl(url: String) {
        logD(TAG, "displayWeburl", url)
        val activity = app.currentActivity
        if (activity != null) {
            WebActivity.launch(activity, url)
        }
    }

    @JavascriptInterface
    fun displayHtmlZip(path: String) {
        logD(TAG, "displayHtmlZip", path)
        val activity = app.currentActivity
        if (activity != null) {
            HtmlZipActivity.launch(activity, path)
        }
    }

    /**
     * Anything isUrl accepts is opened as a view intent on the raw URI. Anything else is treated
     * as a local storage path and shared through a FileProvider content URI.
     */
    @JavascriptInterface
    fun openExternally(urlOrPath: String, mimeType: String? = null, name: String? = null) {
        logD(TAG, "openExternally", urlOrPath)
        val intent: Intent
        if (isUrl(urlOrPath)) {
            intent = Intent(Intent.ACTION_VIEW, Uri.parse(urlOrPath))
        } else {
            // getUriForFile throws IllegalArgumentException unless this authority and the file's
            // folder match a FileProvider declared for the app.
            val authority = app.packageName + ".my.package.name.provider"
            val file = storage.localFile(urlOrPath)
            val fileUri = FileProvider.getUriForFile(app, authority, file)
            intent = Intent(Intent.ACTION_VIEW)

            // Fall back to a MIME type guessed from the file extension, or any type
            var mime = mimeType
            if (TextUtils.isEmpty(mime)) {
                val fileExt = MimeTypeMap.getFileExtensionFromUrl(urlOrPath)
                mime = if (fileExt != null && fileExt.isNotEmpty()) {
                    MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileExt)
                } else {
                    null
                }
                if (mime == null) {
                    mime = "*/*"
                }
            }
            intent.setDataAndType(fileUri, mime)
            // Lets the chosen viewer read the content URI, which it could not open otherwise.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }


        // NEW_TASK is needed because the intent is started from the application context, not an
        // activity. NO_HISTORY keeps the viewer out of the back stack once the user leaves it.
        val flags = Intent.FLAG_ACTIVITY_NO_HISTORY or Intent.FLAG_ACTIVITY_NEW_TASK
        intent.addFlags(flags)

        try {
            app.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            Toast.makeText(app, "Could not find an app to view: " + name, Toast.LENGTH_LONG).show()
        }
    }

    private fun isUrl(url: String) : Boolean {
        return url.startsWith("http://", true) ||
               url.startsWith("https://", true) ||
               Regex("^[a-zA-Z]+:").containsMatchIn(url)
    }

    @JavascriptInterface
    fun displayPdf(path: String) {
        logD(TAG, "displayPdf", path)
        val activity = app.currentActivity
        if (activity != null) {
            PdfActivity.launch(activity, path)
        }
    }

    @JavascriptInterface
    fun dismissPdf() {
        logD(TAG, "dismissPdf")
        // Only works when called from the PDF activity
        app.currentActivity?.let {
            // Skipping an activity that is already finishing avoids calling finish on it a second
            // time.
            if (it is PdfActivity && !it.isFinishing) {
                it.finish()
            }
        }
    }

    /**
     * Only MainActivity handles this. It returns nothing to the caller; any contacts reach the
     * page later through MainActivity.
     */
    @JavascriptInterface
    fun getContactSuggestions() {
        app.currentActivity?.let {
            if (it is MainActivity) {
                it.requestSendContactsToWebView()
            }
        }
    }

    @JavascriptInterface
    fun setShowcaseActive(active: Boolean) {
        logD(TAG, "setShowcaseActive", active.toString())
        // Toggles fullscreen on whatever activity is current; with none, the flag is dropped.
        if (active) {
            app.currentActivity?.enableFullscreen()
        } else {
            app.currentActivity?.disableFullscreen()
        }
    }

    @JavascriptInterface
    fun closeApp() {
        logD(TAG, "closeApp")
        app.currentActivity?.closeApp()
    }

    @JavascriptInterface
    fun getPushNotificationToken(senderId: Int): String? {
        logD(TAG, "getPushNotificationToken", senderId.toString())
        return FirebaseInstanceId.getInstance().token
    }

    @JavascriptInterface
    fun getTappedNotification(): String? {
        // Returns whatever was last stored and does not clear it, so repeated calls return the
        // same data until something else overwrites the field.
        logD(TAG, "getTappedNotification", tappedNotificationData ?: "null")
        return tappedNotificationData
    }

    @JavascriptInterface
    fun clearNotifications() {
        logD(TAG, "clearNotifications")
        val notificationManager = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager?
        notificationManager?.cancelAll()
    }

    @JavascriptInterface
    fun unregisterForPushNotifications() {
        FirebaseInstanceId.getInstance().deleteInstanceId()
    }

    @JavascriptInterface
    fun openAuthenticationWindow(url: String, authWindowHidden: Boolean) {
        logD(TAG, "openAuthenticationWindow", url, authWindowHidden.toString())
        val activity = app.currentActivity
        if (activity != null) {
            ExternalAuthActivity.launch(activity, url)
        }
    }

    /**
     * Null clears the user. Otherwise both "userId" and "workspaceId" must read as longs, e.g.
     * {"userId":7,"workspaceId":3} calls setUser("7","3"). A missing or non-numeric key throws
     * JSONException, which is only logged and leaves the current user as it was.
     */
    @JavascriptInterface
    fun setUserDetails(userJsonString: String?) {
        logD(TAG, "setUserDetails", userJsonString ?: "null")
        if (userJsonString != null) {
            try {
                val jsonObject = JSONObject(userJsonString)
                val userId = jsonObject.getLong("userId")
                val workspaceId = jsonObject.getLong("workspaceId")
                setUser(userId.toString(), workspaceId.toString())
            } catch (e: JSONException) {
                logD(TAG, "setUserId", "JSONException", e.message ?: "no message")
            }
        } else {
            clearUser()
        }
    }

    @JavascriptInterface
    fun getAppInfo(): String {
        logD(TAG, "getAppInfo")
        val modelNameStr = StringBuilder()
        try {
            // The manufacturer is prefixed unless unknown or already at the start of the model.
            // For example, "Google" + "Pixel 3" gives "Google Pixel 3", but "Google" + "Google
            // Pixel" stays "Google Pixel".
            if (Build.UNKNOWN != Build.MANUFACTURER) {
                if (Build.MODEL == null) {
                    modelNameStr.append(Build.MANUFACTURER)
                    modelNameStr.append(" ")
                } else if (!(Build.MODEL.startsWith(Build.MANUFACTURER))) {
                    modelNameStr.append(Build.MANUFACTURER)
                    modelNameStr.append(" ")
                }
            }
            modelNameStr.append(Build.MODEL)
        } catch (e: Exception) {
            logD(TAG, "Unable to get device model name", e.toString())
        }

        val appInfo = JSONObject()
        appInfo.put("appCodeName", "android_app")
        appInfo.put("appDisplayName", "Showcase Android")
        appInfo.put("appDebug", false)
        appInfo.put("appVersion", "15.1.0-1048")
        appInfo.put("deviceModel", modelNameStr.toString())
        // A null value removes the key, so "deviceName" never appears in the returned JSON.
        appInfo.put("deviceName", null)
        appInfo.put("deviceOs", "Android")
        appInfo.put("deviceOsVersion", Build.VERSION.RELEASE)
        appInfo.put("androidSdkLevelInt", Build.VERSION.SDK_INT)
        appInfo.put("appOpenedWithUrl", appOpenedWithUrl)
        return appInfo.toString()
    }

    /**
     * Always throws, so the page can check how a native exception raised inside a bridge call is
     * handled.
     */
    @JavascriptInterface
    fun testNativeException() {
        logD(TAG, "testNativeException")
        throw NullPointerException()
    }
}
