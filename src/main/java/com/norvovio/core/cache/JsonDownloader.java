package com.norvovio.core.cache;

import com.norvovio.core.util.FileUtils;
import com.norvovio.core.util.Logger;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.io.Reader;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;

/**
 * Downloads a JSON resource through a DownloadCache, parses it with Gson into T, converts it to V
 * with transform, and reports the outcome through one branch of callbacks. onDone always runs
 * last, even when a step throws.
 */
public abstract class JsonDownloader<T, V> implements Runnable {

  private final Type responseType;
  private final V cachedValue;

  public JsonDownloader(Type responseType, V cachedValue) {
    this.responseType = responseType;
    this.cachedValue = cachedValue;
  }

  @Override
  public void run() {
    V result = null;
    try {
      // A null cache means nothing is set up to fetch. The early return still reaches onDone
      // through the finally block.
      DownloadCache downloader = createCache();

      if (downloader == null) {
        Logger.logWarning("JsonDownloader", "Prefs file downloader is null, doing nothing.");
        return;
      }

      int responseCode = downloader.fetch();

      Logger.logWarning("JsonDownloader", String.format("Downloaded json %s with status code %d", downloader.getUrl(), responseCode));

      if (responseCode == HttpURLConnection.HTTP_OK) {
        // We downloaded a new json; parse the new file, and if all is well, replace it and update the
        // in-memory copy (if any)

        Logger.logWarning("JsonDownloader", "New json downloaded; parsing the new json.");

        // A parse or transform failure yields null. The temp file is then neither promoted nor
        // reported, so the previous file and stored headers stay as they are.
        result = readFromCache(downloader);
        if (result == null) {
          // Nothing more to do
          return;
        }

        // The new file is promoted before listeners hear of the value, so the value they get is
        // already on disk.
        downloader.replaceFile();
        onNewValue(result);

      } else if (responseCode == HttpURLConnection.HTTP_NOT_MODIFIED && this.cachedValue != null) {
        // File was not modified and we have an in-memory copy; the file and headers on disk stay
        // as they are (a 304 writes no tmp file to promote)

        Logger.logWarning("JsonDownloader", "Not modified json downloaded and old value is in memory; keeping it.");

        result = this.cachedValue;

        onNotModified(result);

      } else if (responseCode == HttpURLConnection.HTTP_NOT_MODIFIED
              && this.cachedValue == null) {
        // File was not modified but we do not have an in-memory copy; load from disk

        Logger.logWarning("JsonDownloader", "Not modified json downloaded and old value is NOT in memory; parsing the old json on disk.");

        // The tmp file is only read after HTTP 200, so this parses the previous file on disk, which
        // stays in place.
        result = readFromCache(downloader);
        if (result == null) {
          // Nothing more to do
          return;
        }

        onNewValue(result);

      } else if (responseCode == HttpURLConnection.HTTP_NOT_FOUND && this.cachedValue != null) {
        // Json does not exist anymore -- delete it from disk and memory

        Logger.logWarning("JsonDownloader", "No json found and old value in memory; removing json from memory and disk");

        downloader.deleteCache();

        onNewValue(null);

      } else if (responseCode == HttpURLConnection.HTTP_NOT_FOUND && this.cachedValue == null) {
        // Json does not exist anymore -- delete it from disk only

        Logger.logWarning("JsonDownloader", "No json found and old value is NOT in memory; removing json disk");

        downloader.deleteCache();

        // With no in-memory value there is nothing to clear, so listeners get onNotModified with
        // null rather than onNewValue.
        onNotModified(null);
      } else if (this.cachedValue != null) {
        // Something failed but we have an in-memory copy; do nothing

        Logger.logWarning("JsonDownloader", "Failed to get json and old value in memory; doing nothing");

        onFailure();
      } else {
        // Something failed; parse the old json on disk

        Logger.logWarning("JsonDownloader", "Failed to get json and NO value in memory; parsing the old json on disk.");

        // Fallback is reported after onFailure, and only when the old file on disk still parses.
        result = readFromCache(downloader);
        onFailure();
        if (result != null) {
          onFallback(result);
        }
      }
    } finally {
      onDone();
    }
  }

  /**
   * Returns null when no file is readable, the JSON does not parse, or transform throws a
   * RuntimeException. Callers treat null as "no value".
   */
  private V readFromCache(DownloadCache downloader) {
    V result = null;

    Reader reader = downloader.openReader();
    if (reader != null) {
      Gson gson = new Gson();
      T parsedResponseObject;
      try {
        parsedResponseObject = gson.fromJson(reader, responseType);
      } catch (JsonParseException e) {
        Logger.logWarning(
                "JsonDownloader",
                "Could not parse json from reader",
                e);
        return result;
      } finally {
        FileUtils.closeQuietly(reader);
      }

      try {
        result = transform(parsedResponseObject);
      } catch (RuntimeException e) {
        Logger.logWarning(
                "JsonDownloader",
                "Could not transform parsed json",
                e);
      }
    }
    return result;
  }

  protected abstract DownloadCache createCache();

  protected abstract V transform(T newResult);

  protected abstract void onNewValue(V result);

  protected abstract void onNotModified(V result);

  protected abstract void onFallback(V result);

  protected abstract void onFailure();

  protected abstract void onDone();
}
