package showcase.android.storage

import java.io.File

interface Storage {
    fun localFile(path: String): File

    fun checkFileExists(path: String): Boolean

    fun getTextFile(path: String): String?

    fun putTextFile(path: String, contents: String): String

    fun delete(path: String): String

    fun getFolderContent(path: String): Array<String>

    /**
     * Will find the URI of a file with a given name.
     * - first it will search for it inside dirPath directory
     * - if there will be no result, it will search for it inside the directories of dirPath directory
     */
    fun findFileUri(dirPath: String, fileName: String): String?

    fun getFolderSize(dirPath: String): Long

    fun containsOldData(): Boolean

    fun deleteOldData()
}
