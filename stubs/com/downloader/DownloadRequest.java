// Stand-in for PRDownloader (not served by the registry): one HTTP GET written to dirPath/fileName,
// through a temporary file so that a failed transfer leaves no file behind.
package com.downloader;

import android.os.Handler;
import android.os.Looper;

import com.downloader.utils.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;

public class DownloadRequest {
  private static final OkHttpClient CLIENT = new OkHttpClient();
  private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();

  /**
   * Takes only url, folder and file name, unlike PRDownloader's request builder, which also offers
   * headers, timeouts, a tag and a priority.
   */
  public static class Builder {
    private final String url;
    private final String dirPath;
    private final String fileName;

    Builder(String url, String dirPath, String fileName) {
      this.url = url;
      this.dirPath = dirPath;
      this.fileName = fileName;
    }

    public DownloadRequest build() {
      return new DownloadRequest(url, dirPath, fileName);
    }
  }

  private final Handler mainHandler = new Handler(Looper.getMainLooper());
  private final String url;
  private final File file;
  private final int id;
  private OnProgressListener progressListener;
  private volatile Call call;
  private volatile boolean cancelled;

  DownloadRequest(String url, String dirPath, String fileName) {
    this.url = url;
    this.file = new File(dirPath, fileName);
    this.id = Utils.getUniqueId(url, dirPath, fileName);
  }

  public DownloadRequest setOnProgressListener(OnProgressListener listener) {
    progressListener = listener;
    return this;
  }

  /**
   * Downloads on a background thread; progress and the final callback come on the main thread.
   */
  public int start(final OnDownloadListener listener) {
    PRDownloader.RUNNING.put(id, this);
    EXECUTOR.execute(() -> {
      final Response response = executeSync();
      onMainThread(() -> {
        PRDownloader.RUNNING.remove(id, this);
        if (response.isSuccessful()) {
          listener.onDownloadComplete();
        } else {
          listener.onError(response.getError());
        }
      });
    });
    return id;
  }

  /**
   * Downloads on the calling thread.
   */
  public Response executeSync() {
    File temp = new File(file.getPath() + ".temp");
    call = CLIENT.newCall(new Request.Builder().url(url).build());
    if (cancelled) {
      call.cancel();
    }
    try (okhttp3.Response http = call.execute()) {
      if (http.code() >= 400) {
        return new Response(new Error(false, true));
      }
      file.getParentFile().mkdirs();
      long total = http.body().contentLength();
      long current = 0;
      try (InputStream in = http.body().byteStream(); OutputStream out = new FileOutputStream(temp)) {
        byte[] buffer = new byte[8192];
        for (int length; (length = in.read(buffer)) != -1; ) {
          out.write(buffer, 0, length);
          current += length;
          final Progress progress = new Progress(current, total);
          if (progressListener != null) {
            onMainThread(() -> progressListener.onProgress(progress));
          }
        }
      }
      return new Response(temp.renameTo(file) ? null : new Error(false, false));
    } catch (IOException e) {
      temp.delete();
      return new Response(new Error(true, false));
    }
  }

  void cancel() {
    cancelled = true;
    Call running = call;
    if (running != null) {
      running.cancel();
    }
  }

  private void onMainThread(final Runnable task) {
    mainHandler.post(() -> {
      if (!cancelled) {
        task.run();
      }
    });
  }
}
