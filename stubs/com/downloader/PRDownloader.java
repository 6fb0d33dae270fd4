// Stand-in for PRDownloader (not served by the registry): downloads over OkHttp, with only the
// members that DownloaderImpl calls.
package com.downloader;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class PRDownloader {
  static final Map<Integer, DownloadRequest> RUNNING = new ConcurrentHashMap<>();

  private PRDownloader() {
  }

  public static DownloadRequest.Builder download(String url, String dirPath, String fileName) {
    return new DownloadRequest.Builder(url, dirPath, fileName);
  }

  /**
   * Stops the transfer of a started request; none of its callbacks follow.
   */
  public static void cancel(int downloadId) {
    DownloadRequest request = RUNNING.remove(downloadId);
    if (request != null) {
      request.cancel();
    }
  }
}
