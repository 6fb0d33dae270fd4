// Stand-in for PRDownloader (not served by the registry): the result of executeSync.
package com.downloader;

public class Response {
  private final Error error;

  Response(Error error) {
    this.error = error;
  }

  public boolean isSuccessful() {
    return error == null;
  }

  public Error getError() {
    return error;
  }
}
