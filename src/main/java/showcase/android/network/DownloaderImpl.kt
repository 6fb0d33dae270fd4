/*
 * Tracks groups of file downloads under a batch UUID using PRDownloader and reports each batch's
 * state as one Int. enqueueDownload registers a DownloadCallback per file. PRDownloader and the
 * unzip task set that callback's flags. downloadBatchStatus polls the flags, sums the bytes and
 * drops the batch once every file has finished. Files ending in .html.zip count as done only after
 * they are extracted. immediateDownload skips this tracking and fetches one file on the calling
 * thread.
 */
package showcase.android.network

import com.downloader.Error
import com.downloader.OnDownloadListener
import com.downloader.OnProgressListener
import com.downloader.PRDownloader
import com.downloader.Progress
import com.downloader.utils.Utils
import java.util.LinkedList
import showcase.android.ShowcaseApp
import showcase.android.storage.Storage
import showcase.android.util.ZipUtils
import showcase.android.util.logD

class DownloaderImpl(private val app: ShowcaseApp, private val storage: Storage) : Downloader {

    companion object {
        private const val TAG = "DownloaderImpl"
        /**
         * These status codes are negative so a caller can tell them apart from the non-negative
         * byte count returned while a batch is still running.
         */
        private const val BATCH_NOT_FOUND = -10
        private const val BATCH_FAILED = -1
        private const val BATCH_COMPLETED_PARTIALLY = -2
        private const val BATCH_COMPLETED_WHOLE = -3

        private const val DOWNLOAD_OK = "ok"
        private const val DOWNLOAD_CONNECTION_ERROR = "connectionerror"
        private const val DOWNLOAD_SERVER_ERROR = "servernerror"
        private const val DOWNLOAD_UNKNOWN_ERROR = "unknownerror"
    }

    // download progress callback structure
    inner class DownloadCallback(private val targetPath: String) : OnDownloadListener, OnProgressListener {

        /**
         * Read by downloadBatchStatus: both flags false means the file is still running,
         * isComplete means success and isError means failure.
         */
        var currentBytes: Long = 0L
        var isComplete = false
        var isError = false

        /**
         * Stores the latest cumulative byte count, which downloadBatchStatus adds up across the
         * batch.
         */
        override fun onProgress(progress: Progress?) {
            progress?.apply {
                this@DownloadCallback.currentBytes = progress.currentBytes
            }
        }

        override fun onDownloadComplete() {
            logD(TAG, "DownloadListener::onDownloadComplete", currentBytes.toString())
            // unzip step required
            if (targetPath.endsWith(".html.zip")) {
                val zipPath = storage.localFile(targetPath)
                val unzipPath = storage.localFile(targetPath.replace(".html.zip", ""))

                val unzipTask = ZipUtils.createUnzipTask(zipPath.absolutePath, unzipPath.absolutePath, object: ZipUtils.UnzipCallback {
                    override fun onFinished(success: Boolean) {
                        isError = !success
                        isComplete = success
                    }
                })
                app.executeInBackground(unzipTask)
            } else {
                isComplete = true
            }
        }

        override fun onError(error: Error?) {
            logD(TAG, "DownloadListener::onError",
                    error?.run { "connection=${this.isConnectionError}, server=${this.isServerError}" } ?: "null")
            // Any error, even a null one, marks the file as finished and failed.
            isError = true
        }

    }

    /**
     * Maps a batch to its download ids, and each id to its callback; storeDownload fills both maps
     * and removeBatch empties them together.
     */
    private val batchMap : MutableMap<String, MutableList<Int>> = HashMap()
    private val progressMap : MutableMap<Int, DownloadCallback> = HashMap()

    /**
     * A zip counts as present when either the zip itself or its extracted path exists.
     */
    private fun isDownloaded(targetPath: String) : Boolean {
        if (storage.checkFileExists(targetPath)) {
            return true
        }
        // this may need to check in another place
        if (targetPath.endsWith(".html.zip")) {
            val unzipPath = targetPath.replace(".html.zip", "")
            return storage.checkFileExists(unzipPath)
        }
        return false
    }

    private fun getDownloadList(batchUuid: String) : MutableList<Int> {
        var list = batchMap[batchUuid]
        if (list == null) {
            list = LinkedList<Int>()
            batchMap[batchUuid] = list
        }
        return list
    }

    private fun storeDownload(batchUuid: String, downloadId: Int, downloadCallback: DownloadCallback) {
        getDownloadList(batchUuid).add(downloadId)
        progressMap[downloadId] = downloadCallback
    }

    override fun enqueueDownload(batchUuid: String, url: String, path: String) {
        val local = storage.localFile(path)
        val downloadCallback = DownloadCallback(path)
        // When the file already exists, nothing is downloaded: the id comes from PRDownloader's
        // Utils.getUniqueId for the same url, directory and name, and the callback starts
        // complete.
        val id =
            if (isDownloaded(path)) {
                downloadCallback.isComplete = true
                Utils.getUniqueId(url, local.parentFile.absolutePath, local.name)
            } else {
                PRDownloader.download(url, local.parentFile.absolutePath, local.name)
                        .build()
                        .setOnProgressListener(downloadCallback)
                        .start(downloadCallback)
            }
        // Enqueuing the same url and path twice in one batch lists the id twice but keeps only the
        // last callback.
        storeDownload(batchUuid, id, downloadCallback)
    }

    /**
     * Returns BATCH_NOT_FOUND for an unknown UUID and the summed bytes while any file is
     * unfinished. When all files have finished it returns a completion code; for example, 3 files
     * with 2 completed and 1 errored give -2. Finishing removes the batch, so later polls get -10.
     */
    override fun downloadBatchStatus(batchUuid: String): Int {
        val downloadList = batchMap[batchUuid]
        if (downloadList != null) {
            var completedItems = 0
            var completedWithSuccess = 0
            var totalBytes = 0L
            for (downloadId in downloadList) {
                // An id with no callback is skipped and never counts as finished.
                progressMap[downloadId]?.run {
                    if (isComplete || isError) {
                        completedItems += 1
                        if (isComplete) {
                            completedWithSuccess += 1
                        }
                    }
                    totalBytes += this.currentBytes
                }
            }
            logD(TAG, "downloadBatchStatus", batchUuid, "(total=${downloadList.size})",
                    "finished=$completedItems, successful=$completedWithSuccess, bytes=$totalBytes")
            return if (completedItems == downloadList.size) {
                removeBatch(batchUuid, false)
                if (completedWithSuccess == downloadList.size) {
                    BATCH_COMPLETED_WHOLE
                } else if (completedWithSuccess > 0) {
                    BATCH_COMPLETED_PARTIALLY
                } else {
                    BATCH_FAILED
                }
            } else {
                totalBytes.toInt()
            }
        } else {
            logD(TAG, "downloadBatchStatus", "not found $batchUuid")
        }
        // Reached only for an unknown UUID, because both branches above return.
        return BATCH_NOT_FOUND
    }

    /**
     * Cancels the batch's PRDownloader requests and forgets the batch; an unknown UUID does
     * nothing.
     */
    override fun cancelDownload(batchUuid: String) {
        removeBatch(batchUuid, true)
    }

    /**
     * Blocks the calling thread in executeSync. A .html.zip fetched here is not extracted, yet
     * isDownloaded still reports it as present because the zip exists.
     */
    override fun immediateDownload(url: String, path: String): String {
            return if (isDownloaded(path)) {
                DOWNLOAD_OK
            } else {
                val local = storage.localFile(path)
                val request = PRDownloader.download(url, local.parentFile.absolutePath, local.name)
                        .build()
                val response = request.executeSync()
                if (response.isSuccessful) {
                    DOWNLOAD_OK
                } else {
                    val error = response.error
                    if (error != null) {
                        // A connection error takes precedence over a server error when both flags
                        // are set.
                        if (error.isConnectionError) DOWNLOAD_CONNECTION_ERROR
                        else if (error.isServerError) DOWNLOAD_SERVER_ERROR
                        else DOWNLOAD_UNKNOWN_ERROR
                    } else {
                        DOWNLOAD_UNKNOWN_ERROR
                    }
                }
            }
    }

    /**
     * cancelDownloads is false when a batch has simply finished, so only an explicit cancel calls
     * PRDownloader.cancel.
     */
    private fun removeBatch(batchUuid: String, cancelDownloads: Boolean) {
        batchMap[batchUuid]?.forEach {
            if (cancelDownloads) {
                PRDownloader.cancel(it)
            }
            progressMap.remove(it)
        }
        batchMap.remove(batchUuid)
    }

}
