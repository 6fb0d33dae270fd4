/*
 * Implements Storage over the app's private files directory, where localFile resolves every path
 * against app.filesDir, so callers pass relative paths. Writes and deletes return "ok" or a short
 * code from errorMessage. Reads return null, false, 0 or an empty array on failure instead of
 * throwing. containsOldData and deleteOldData share one SharedPreferences flag that caches whether
 * legacy databases exist.
 */
package showcase.android.storage

import android.content.Context
import android.net.Uri
import showcase.android.ShowcaseApp
import showcase.android.util.logD
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException

private const val TAG = "StorageImpl"

/**
 * SharedPreferences file and key that hold the cached result of containsOldData.
 */
private const val PREFS_NAME = "StorageImpl"
private const val PREFS_OLD_DATA_PRESENT = "old_data_present"

class StorageImpl(private val app: ShowcaseApp) : Storage {

    override fun localFile(path: String): File {
        return File(app.filesDir, path)
    }
    
    override fun checkFileExists(path: String): Boolean {
        return try {
            localFile(path).exists()
        } catch (e: Exception) {
            false
        }
    }

    override fun getTextFile(path: String): String? {
        return try {
            // A missing file or a read error gives null, not an empty string.
            localFile(path).inputStream().bufferedReader().use { it.readText() }
        } catch (e: Exception) {
            return null
        }
    }

    override fun putTextFile(path: String, contents: String): String {
        val file = localFile(path)

        return try {
            // first make sure that the parent directory exists
            file.parentFile.mkdirs()

            // FileOutputStream truncates an existing file, so the new contents replace it
            // completely.
            FileOutputStream(file).use { it.write(contents.toByteArray()) }
            "ok"
        } catch (e: Exception) {
            return errorMessage(e)
        }
    }

    override fun delete(path: String): String {
        return try {
            org.apache.commons.io.FileUtils.forceDelete(localFile(path))
            "ok"
        } catch (e: Exception) {
            errorMessage(e)
        }
    }

    override fun getFolderContent(path: String): Array<String> {
        val result = mutableListOf<String>()

        try {
            // listFiles returns null when the path is missing or is not a directory, which gives
            // an empty array. Only subdirectory names are collected, and plain files are skipped.
            localFile(path).listFiles()?.forEach { file ->
                if (file.isDirectory) {
                    result.add(file.name)
                }
            }
        } catch (e: Exception) {

        }
        return result.toTypedArray()
    }

    override fun findFileUri(dirPath: String, fileName: String): String? {
        val dir = localFile(dirPath)
        var url: String? = getFileUriFromDir(dirPath, fileName)
        if (url != null) return url

        if (dir.exists() && dir.isDirectory) {
            // The search goes only one level deep, and the first match wins. Example: for dir "a"
            // and "x.png" it checks a/x.png, then a/b/x.png and a/c/x.png, but never a/b/d/x.png.
            for (subdir in dir.listFiles()) {
                if (subdir.isDirectory) {
                    // The path is made relative again because getFileUriFromDir resolves it
                    // through localFile.
                    val pathInStorage = subdir.toRelativeString(app.filesDir)
                    url = getFileUriFromDir("$pathInStorage/", fileName)
                    if (url != null) return url
                }
            }
        }
        return null
    }

    override fun getFolderSize(dirPath: String): Long {
        val dir = localFile(dirPath)
        logD(TAG, "getFolderSize", "dir", dir.toString())

        if (!dir.exists()) {
            return 0
        }

        // The exists check above makes a missing folder report 0 instead of reaching
        // sizeOfDirectory.
        return org.apache.commons.io.FileUtils.sizeOfDirectory(dir)
    }

    private fun errorMessage(e: Exception): String {
        // FileNotFoundException is a subclass of IOException, so it must be tested first or it
        // would report "ioerror".
        return when (e) {
            is FileNotFoundException -> {
                "filenotfound"
            }

            is SecurityException -> {
                "permissions"
            }

            is IOException -> {
                "ioerror"
            }

            else -> {
                "error"
            }
        }
    }

    private fun getFileUriFromDir(dirPath: String, fileName: String): String? {
        val file = File(localFile(dirPath), fileName)
        // Only a regular file matches, so a directory with the searched name is ignored.
        return if (file.exists() && file.isFile) {
            Uri.fromFile(file).toString()
        } else {
            null
        }
    }

    override fun containsOldData(): Boolean {
        var presentOldData: Boolean
        val sharedPreferences = app.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        
        // The first call scans the database list and stores the answer. Later calls only read the
        // stored flag, so databases created afterwards are not noticed.
        if (!sharedPreferences.contains(PREFS_OLD_DATA_PRESENT)) {
            presentOldData = false

            val databases = app.databaseList()
            logD(TAG, "containsOldData", "databases:")
            for (db in databases) {
                logD(TAG, "containsOldData", db)
                if (db.startsWith("ShowcaseDB")) {
                    presentOldData = true
                    break
                }
            }
            
            sharedPreferences.edit().putBoolean(PREFS_OLD_DATA_PRESENT, presentOldData).commit()
        } else {
            // value was already computed
            presentOldData = sharedPreferences.getBoolean(PREFS_OLD_DATA_PRESENT, false)
            logD(TAG, "containsOldData", "preference:", presentOldData.toString())
        }

        return presentOldData
    }

    override fun deleteOldData() {
        if (containsOldData()) {
            try {
                // Any exception here is swallowed, and the flag is still cleared below, so later
                // calls to containsOldData return false.
                app.deleteDatabase("ShowcaseDB.db")
                org.apache.commons.io.FileUtils.cleanDirectory(app.filesDir)
            } catch (e: Exception) {
                
            }
            app.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putBoolean(PREFS_OLD_DATA_PRESENT, false).commit()
        }
    }
}
