/*
 * Extracts a zip archive on disk into a target directory, either directly through unzip or wrapped
 * in a Runnable whose callback reports the outcome. unzip checks its arguments, requires the
 * archive to be an existing file, and removes any existing target before performUnzip streams each
 * entry out. Entries that resolve outside the target stop the extraction. Once extraction has been
 * attempted, the archive is deleted whatever the outcome, and on failure the partly written target
 * is deleted too.
 */
package showcase.android.util;

import java.io.BufferedInputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.io.FileUtils;

public final class ZipUtils {
  private static final String TAG = "ZipUtils";

  public interface UnzipCallback {
    /**
     * Notify the caller when the unzipping task is done, success or fail
     * @param success true if the unzipping finished successfully
     */
    void onFinished(boolean success);
  }

  /**
   * Nothing runs until run is called; the callback, if not null, receives unzip's result on
   * whichever thread runs the task.
   */
  public static Runnable createUnzipTask(final String path, final String targetDirectoryPath,
      final UnzipCallback callback) {
    return new Runnable() {
      @Override
      public void run() {
        boolean success = unzip(path, targetDirectoryPath);
        if (callback != null) {
          callback.onFinished(success);
        }
      }
    };
  }

  /**
   * Unzip a file to directory
   * @param zipPath Zip path
   * @param targetPath Target path
   * @return true if finished successfully
   */
  public static boolean unzip(String zipPath, String targetPath) {
    if (zipPath == null || targetPath == null) {
      LogKt.logD(TAG, "unzip", "null argument");
      return false;
    }

    File zipFile = new File(zipPath);
    if (!zipFile.exists() || !zipFile.isFile()) {
      LogKt.logD(TAG, "unzip", "zip doesn't exist or not a file");
      return false;
    }

    File targetDirectory = new File(targetPath);
    // An existing target is removed first so new contents never mix with old ones; if removal
    // fails, nothing is extracted.
    if (targetDirectory.exists() && !delete(targetDirectory)) {
      LogKt.logD(TAG, "unzip", "target dir exists and can't be deleted");
      return false;
    }

    return performUnzip(zipFile, targetDirectory);
  }

  private static boolean performUnzip(File zipFile, File targetDirectory) {
    boolean result = false;
    FileOutputStream out = null;
    ZipInputStream in = null;
    try {
      final int bufferSize = 1024 * 8;
      byte[] buffer = new byte[bufferSize];

      in = new ZipInputStream(new BufferedInputStream(new FileInputStream(
          zipFile)));
      String targetCanonicalPath = targetDirectory.getCanonicalPath();
      ZipEntry entry;
      while ((entry = in.getNextEntry()) != null) {
        File file = new File(targetDirectory, entry.getName());
        // Reject entries that would be written outside the target directory
        String fileCanonicalPath = file.getCanonicalPath();
        // For target /data/out, an entry named ../x resolves to /data/x, which neither equals
        // /data/out nor starts with /data/out/, so extraction stops. The separator suffix also
        // rejects a sibling such as /data/outer.
        if (!fileCanonicalPath.equals(targetCanonicalPath)
            && !fileCanonicalPath.startsWith(targetCanonicalPath + File.separator)) {
          throw new FileNotFoundException("Entry outside target directory: " + entry.getName());
        }
        File parent;
        // A directory entry needs itself created and a file entry needs its parent, so both go
        // through the same mkdirs check.
        if (entry.isDirectory()) {
          parent = file;
        } else {
          parent = file.getParentFile();
        }
        if (!parent.isDirectory()) {
          if (!parent.mkdirs()) {
            String message = "Failed to ensure directory: " +
                parent.getAbsolutePath();
            LogKt.logD(TAG, "performUnzip", message);
            throw new FileNotFoundException(message);
          }
        }

        if (entry.isDirectory()) {
          continue;
        }

        out = new FileOutputStream(file);
        int length;
        // Copies the current entry in chunks of up to 8192 bytes; read returns -1 at the end of
        // the entry, which ends the loop.
        while ((length = in.read(buffer)) > 0) {
          out.write(buffer, 0, length);
        }
        out.close();
      }
      in.close();

      result = true;

    } catch (Exception e) {
      LogKt.logD(TAG, "performUnzip", e.getMessage());
    } finally {
      closeQuietly(out);
      closeQuietly(in);

      /* If unzipping failed, delete the partial output; the zip is removed either way */
      if (!result) {
        delete(targetDirectory);
      }
      delete(zipFile);
    }

    return result;
  }

  private static boolean delete(File file) {
    // Returns false for a missing file, so a false result does not distinguish nothing to delete
    // from a failed delete. forceDelete removes directories recursively.
    if (file == null || !file.exists()) {
      return false;
    }

    try {
      FileUtils.forceDelete(file);
    } catch (Exception e) {
      LogKt.logD(TAG, "delete", e.getMessage());
      return false;
    }

    return true;
  }

  private static void closeQuietly(Closeable closeable) {
    if (closeable != null) {
      try {
        closeable.close();
      } catch (Throwable ignored) {
        // Ignore any failure on close
      }
    }
  }
}
