/*
 * Contract for downloads tracked under a batch UUID, plus one blocking download that returns a
 * status string.
 */
package showcase.android.network

/**
 * Wrapper over [PRDownloader]
 */
interface Downloader {

    fun enqueueDownload(batchUuid: String, url: String, path: String)
    fun downloadBatchStatus(batchUuid: String): Int
    fun cancelDownload(batchUuid: String)

    fun immediateDownload(url: String, path: String): String



}
