/*
 * Exercises the bridge calls for local files, full-screen state and closing, app and device info,
 * network type, and error-tracking user details. Every call goes through the JsInterface injected
 * into a started MainActivity.
 */
package showcase.android

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Build
import io.sentry.Sentry
import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

@RunWith(RobolectricTestRunner::class)
class BridgeTest {

    private val controller = startMain()
    private val bridge = controller.get().jsInterface

    @Test
    fun localFilesAreWrittenReadListedFoundSizedAndDeleted() {
        assertEquals("ok", bridge.putTextFile("docs/sub/a.txt", "hello"))
        assertEquals("hello", bridge.getTextFile("docs/sub/a.txt"))
        assertTrue(bridge.checkFileExists("docs/sub/a.txt"))
        // Only direct children are listed: docs holds the folder sub, not a.txt.
        assertEquals("""["sub"]""", bridge.getFolderContent("docs"))
        // The file is found in a nested folder and returned as a file URI under the app's files
        // directory.
        assertEquals(Uri.fromFile(File(app().filesDir, "docs/sub/a.txt")).toString(), bridge.findFileInDirOrSubDirs("docs", "a.txt"))
        // The size counts nested files: the five bytes of "hello".
        assertEquals(5L, bridge.getFolderSize("docs"))
        assertEquals("ok", bridge.deleteFolder("docs"))
        assertFalse(bridge.checkFileExists("docs"))

        assertNull(bridge.getTextFile("missing.txt"))
        // Missing files give null on read and the string "filenotfound" on delete, instead of
        // throwing.
        assertEquals("filenotfound", bridge.deleteFile("missing.txt"))
    }

    @Test
    fun showcaseActiveIsFullScreenKeptOnRecreationAndCloseAppFinishes() {
        bridge.setShowcaseActive(true)
        assertTrue(controller.get().isFullscreen())
        // Full screen must survive the activity being rebuilt.
        controller.recreate()
        assertTrue(controller.get().isFullscreen())

        bridge.setShowcaseActive(false)
        assertFalse(controller.get().isFullscreen())
        bridge.closeApp()
        assertTrue(controller.get().isFinishing)
    }

    @Test
    fun appInfoAndNetworkTypeDescribeTheDevice() {
        val info = JSONObject(bridge.getAppInfo())
        assertEquals("android_app", info.getString("appCodeName"))
        assertEquals(Build.VERSION.SDK_INT, info.getInt("androidSdkLevelInt"))
        assertTrue(info.has("deviceModel"))
        assertTrue(info.isNull("appOpenedWithUrl"))

        val connectivity = app().getSystemService(ConnectivityManager::class.java)
        for ((transport, type) in listOf(NetworkCapabilities.TRANSPORT_WIFI to "wifi",
                NetworkCapabilities.TRANSPORT_CELLULAR to "cellular", NetworkCapabilities.TRANSPORT_BLUETOOTH to "unknown")) {
            val capabilities = ShadowNetworkCapabilities.newInstance()
            shadowOf(capabilities).addTransportType(transport)
            shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, capabilities)
            assertEquals(type, bridge.getNetworkConnectionType())
        }
    }

    @Test
    fun userDetailsSetAndClearTheErrorTrackingUser() {
        val context = Sentry.getContext()
        bridge.setUserDetails("""{"userId":5,"workspaceId":7}""")
        assertEquals("5", context.user.id)
        // workspaceId is stored as a string under the extra key "workshop_id".
        assertEquals("7", context.extra["workshop_id"])

        // Details without a userId leave both the earlier user and the earlier extra in place.
        bridge.setUserDetails("""{"workspaceId":8}""")
        assertEquals("5", context.user.id)
        assertEquals("7", context.extra["workshop_id"])

        // null clears the user and removes the extra.
        bridge.setUserDetails(null)
        assertNull(context.user)
        assertFalse(context.extra.containsKey("workshop_id"))
        // testNativeException surfaces as a NullPointerException thrown from the bridge call.
        assertThrows(NullPointerException::class.java) { bridge.testNativeException() }
    }
}
