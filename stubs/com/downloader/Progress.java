// Stand-in for PRDownloader (not served by the registry): bytes written so far, of totalBytes
// (-1 when the server does not say).
package com.downloader;

public class Progress {
  public final long currentBytes;
  public final long totalBytes;

  Progress(long currentBytes, long totalBytes) {
    this.currentBytes = currentBytes;
    this.totalBytes = totalBytes;
  }
}
