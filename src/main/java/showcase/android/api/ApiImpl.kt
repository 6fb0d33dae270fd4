package showcase.android.api

import android.arch.persistence.room.Room
import java.io.IOException
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import showcase.android.ShowcaseApp
import showcase.android.api.db.RequestDb
import showcase.android.api.db.RequestRecord
import showcase.android.util.logD

/**
 * Posts are stored first and sent in rounds on the app's background thread; one that fails stays
 * queued for the next round, which the next enqueue or the next start runs.
 */
class ApiImpl(private val app: ShowcaseApp, private val client: OkHttpClient) : Api {

    companion object {
        private const val TAG = "ApiImpl"
        // Must not start with "ShowcaseDB", which Storage.deleteOldData deletes.
        private const val DB_NAME = "requests.db"
        private const val DEFAULT_CONTENT_TYPE = "application/json"
    }

    private val requestDao = Room.databaseBuilder(app, RequestDb::class.java, DB_NAME).build().requestDao()

    init {
        // Sends what was queued before a restart.
        app.executeInBackground(Runnable { sendQueuedPosts() })
    }

    override fun enqueueApiPost(type: String, url: String, body: String, authorizationHeader: String?, contentType: String?) {
        app.executeInBackground(Runnable {
            requestDao.insert(RequestRecord(null, type, url, body, authorizationHeader, contentType, 0))
            sendQueuedPosts()
        })
    }

    override fun getApiPostQueueLength(type: String): Int {
        return requestDao.count(type)
    }

    private fun sendQueuedPosts() {
        for (record in requestDao.getAll()) {
            val request = Request.Builder()
                    .url(record.url)
                    .post(RequestBody.create(MediaType.parse(record.contentType ?: DEFAULT_CONTENT_TYPE), record.body.toByteArray()))
            record.authorizationHeader?.let { request.header("Authorization", it) }
            val sent = try {
                client.newCall(request.build()).execute().use { it.isSuccessful }
            } catch (e: IOException) {
                logD(TAG, "sendQueuedPosts", e.message ?: "")
                false
            }
            if (sent) {
                requestDao.delete(record)
            } else {
                record.attempts += 1
                requestDao.update(record)
            }
        }
    }
}
