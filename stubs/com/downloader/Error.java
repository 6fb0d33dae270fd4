// Stand-in for PRDownloader (not served by the registry): why a download failed.
package com.downloader;

public class Error {
  private final boolean connectionError;
  private final boolean serverError;

  Error(boolean connectionError, boolean serverError) {
    this.connectionError = connectionError;
    this.serverError = serverError;
  }

  /** No connection, or it broke off. */
  public boolean isConnectionError() {
    return connectionError;
  }

  /** The server answered with an HTTP status of 400 or more. */
  public boolean isServerError() {
    return serverError;
  }
}
