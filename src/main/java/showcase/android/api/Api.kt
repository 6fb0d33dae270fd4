package showcase.android.api

/**
 * Queue of API posts that survives restarts and is sent in the background.
 */
interface Api {

    fun enqueueApiPost(type: String, url: String, body: String, authorizationHeader: String?, contentType: String?)

    /**
     * Counts the posts of the given type that are not sent yet.
     */
    fun getApiPostQueueLength(type: String): Int
}
