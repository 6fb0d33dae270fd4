// Stand-in for PRDownloader (not served by the registry).
package com.downloader;

public interface OnDownloadListener {
  void onDownloadComplete();

  void onError(Error error);
}
