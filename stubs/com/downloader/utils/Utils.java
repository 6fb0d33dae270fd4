// Stand-in for PRDownloader (not served by the registry).
package com.downloader.utils;

import java.io.File;

public final class Utils {
  private Utils() {
  }

  /**
   * The id of a download: the same url, folder and file name always give the same id.
   */
  public static int getUniqueId(String url, String dirPath, String fileName) {
    return (url + File.separator + dirPath + File.separator + fileName).hashCode();
  }
}
