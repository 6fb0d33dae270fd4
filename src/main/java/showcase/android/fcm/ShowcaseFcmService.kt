/*
 * Handles incoming Firebase Cloud Messaging data. It reads the pinpoint title, body and JSON body
 * from the message, posts a notification that opens MainActivity with the data when tapped, then
 * broadcasts the same data. Parsing and both outputs run in one try block, so any failure logs and
 * drops the whole message. The notification id is a positive showcase_id from the JSON body when
 * present, otherwise it comes from the clock.
 */
package showcase.android.fcm

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.media.RingtoneManager
import android.os.Build
import android.support.v4.app.NotificationCompat
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import org.json.JSONObject
import showcase.android.R
import showcase.android.ui.MainActivity
import showcase.android.util.logD

class ShowcaseFcmService : FirebaseMessagingService() {

    companion object {
        const val TAG = "ShowcaseFcmService"

        /**
         * Only an Int above zero is used, so messages sharing a showcase_id replace each other's
         * notification; null, "0", "-3" and "abc" all fall back to the clock.
         */
        private fun newNotificationId(showcaseIdString: String?): Int {
            if (showcaseIdString != null) {
                try {
                    val showcaseId = showcaseIdString.toInt()
                    if(showcaseId > 0) {
                        return showcaseId
                    }
                } catch (e: Exception) {
                }
            }
            // Truncating the millisecond clock to Int can give any Int value, including a negative
            // one.
            return System.currentTimeMillis().toInt()
        }
    }

    override fun onMessageReceived(message: RemoteMessage) {
        logD(TAG, "onMessageReceived")
        message.data?.let {
            try {
                // The whole data map is turned into JSON text once, and that text feeds both the
                // notification intent and the broadcast.
                val data = JSONObject(it).toString()
                val title = it["pinpoint.notification.title"]
                val body = it["pinpoint.notification.body"]
                val text = it["pinpoint.jsonBody"]
                // Throws if jsonBody is not JSON; the catch below then drops both notification and
                // broadcast. A missing showcase_id gives null, so newNotificationId picks the id.
                val showcaseId = if (text != null) JSONObject(text).optString("showcase_id", null) else null
                // The notification is posted before the broadcast, so an exception while posting
                // also skips the broadcast.
                sendNotification(showcaseId, title, body, data)
                sendDataToActivity(data)
            } catch (e: Exception) {
                logD(TAG, "onMessageReceived", "parsing_failed", e.message ?: "")
            }
        }

    }

    private fun sendDataToActivity(data: String) {
        val broadcastIntent = Intent().apply {
            // A receiver must match this action and read the notification_data extra.
            action = "SC_FCM_NOTIFICATION"
            putExtra("notification_data", data)
        }
        sendBroadcast(broadcastIntent)
    }

    private fun sendNotification(showcaseId: String?, messageTitle: String?, messageBody: String?, messageData: String) {
        logD(TAG, "sendNotification", messageData)
        val pendingIntent = MainActivity.newNotificationPendingIntent(this, messageData)
        val channelId = getString(R.string.default_notification_channel_id)
        val defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
        // A missing title shows the app name and a missing body shows empty text; setOnlyAlertOnce
        // stops a re-post under the same id from alerting again.
        val notificationBuilder = NotificationCompat.Builder(applicationContext, channelId)
                .setSmallIcon(R.drawable.icon_launcher)
                .setContentTitle(messageTitle ?: getString(R.string.app_name))
                .setContentText(messageBody ?: "")
                .setOnlyAlertOnce(true)
                .setAutoCancel(true)
                .setSound(defaultSoundUri)
                .setContentIntent(pendingIntent)
        val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager
        notificationManager?.run {
            // Channels exist only from Android O; re-creating the channel with the same id on each
            // message does not add a duplicate.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val channel = NotificationChannel(channelId,
                        getString(R.string.default_notification_channel_name),
                        NotificationManager.IMPORTANCE_DEFAULT)
                createNotificationChannel(channel)
            }
            notify(newNotificationId(showcaseId) /* ID of notification */, notificationBuilder.build())
        }
    }
}
