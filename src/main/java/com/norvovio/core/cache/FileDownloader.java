/*
 * Performs one HTTP GET per call, conditional when an ETag or Last-Modified is given, and streams
 * the body into a file. It records the status, size, ETag and Last-Modified for the caller to read
 * afterwards through the getters. downloadWithHeaders builds the headers, executeDownload opens
 * the connection and saves the response, and openConnection follows one redirect and decides by
 * status whether there is a body. finalizeFile deletes an empty or failed output and returns the
 * size that was kept. Results are kept in instance fields that each call overwrites only in part.
 */
package com.norvovio.core.cache;

import android.os.Build;

import com.norvovio.core.util.FileUtils;
import com.norvovio.core.util.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.GZIPInputStream;

public class FileDownloader {
  /**
   * Only set when a body stream was returned; after a 304, an error or a redirect that is not
   * followed it keeps its earlier value, 0 on a new instance.
   */
  private int fileSize;
  private int responseCode;
  /**
   * -1 until response headers are read; afterwards the connection's Last-Modified in epoch
   * milliseconds, which HttpURLConnection reports as 0 when the header is absent.
   */
  private long lastModified = -1;
  private String errorBody;
  private String lastModifiedHeader;
  private String etag;

  public void download(
      final String url,
      final File outputFile,
      final String etag,
      final String lastModified,
      final String acceptLanguageHeader,
      final String acceptHeader,
      final String userAgent) {
    // Same request with no extra headers.
    downloadWithHeaders(url,
        outputFile,
        etag,
        lastModified,
        acceptLanguageHeader,
        acceptHeader,
        userAgent,
        Collections.<String, String>emptyMap());
  }

  public void downloadWithHeaders(
      final String downloadUrl,
      final File outputFile,
      final String etag,
      final String lastModified,
      final String acceptLanguageHeader,
      final String acceptHeader,
      final String userAgent,
      final Map<String, String> moreHeaders) {
    Logger.logInfo(
        "DownloadFile creating URL to "
            + downloadUrl
            + " etag: "
            + etag
            + " lastModified: "
            + lastModified
            + " userAgent: "
            + userAgent);

    final Map<String, String> headers = new HashMap<String, String>();
    // Extra headers go in first so the named parameters win on the same key; e.g. moreHeaders
    // {"Accept": "text/plain"} with acceptHeader "application/json" sends application/json. Keys
    // are case-sensitive here, so "accept" would not be replaced.
    headers.putAll(moreHeaders);
    // With both validators null the request is unconditional; with either set, a matching server
    // answers 304 and no file is written.
    if (lastModified != null) {
      headers.put("If-Modified-Since", lastModified);
    }
    if (etag != null) {
      headers.put("If-None-Match", etag);
    }

    if (acceptLanguageHeader != null) {
      headers.put("Accept-Language", acceptLanguageHeader);
    }
    if (acceptHeader != null) {
      headers.put("Accept", acceptHeader);
    }
    if (userAgent != null) {
      headers.put("User-Agent", userAgent);
    }
    if (Build.VERSION.SDK_INT < 9) {
      // Older platforms will not add this header implicitly.
      headers.put("Accept-Encoding", "gzip");
    }
    executeDownload(downloadUrl, outputFile, headers);
  }

  private void executeDownload(
      final String downloadUrl, final File outputFile,
      final Map<String, String> headers) {
    long downloadStartTime = System.currentTimeMillis();
    // Exceptions from connecting or copying are logged and swallowed; callers learn the outcome
    // only through getResponseCode and getFileSize.
    try {
      final InputStream response = openConnection(downloadUrl, false, headers);
      // Null for a 304, for status 400 and up and for a redirect that is not followed, so the
      // output file is left untouched.
      if (response != null) {
        fileSize = saveResponse(response, outputFile);
      }
    } catch (Exception e) {
      Logger.logWarning(
          "DownloadFile, failed to download file: " + outputFile.getAbsolutePath(), e);
    }

    Logger.logInfo(
        "DownloadFile done, download time: "
            + ((float) (System.currentTimeMillis() - downloadStartTime) / 1000.0f)
            + " seconds");
  }

  private int saveResponse(final InputStream response, final File outputFile) {
    boolean noErrors = true;
    try {
      // Ordinary exceptions from the copy mark the download failed. The outer catch sees only
      // Errors: it deletes the partial file and rethrows, and executeDownload's catch(Exception)
      // does not stop them.
      try {
        FileUtils.copyToFile(response, outputFile, true);
      } catch (Exception e) {
        Logger.logWarning("Failed to download file: " + outputFile.getName(), e);
        noErrors = false;
      }
    } catch (Throwable t) {
      // Drop the partial file before passing the error on.
      Logger.logInfo("Performing cleaning up");
      finalizeFile(null, null, outputFile, false);
      throw t;
    }
    Logger.logInfo("Performing cleaning up");
    return finalizeFile(null, null, outputFile, noErrors);
  }

  /**
   * Returns the byte count of a kept file, else 0. Example: a successful 1,024-byte copy returns
   * 1024; an empty body or a failed copy deletes the file and returns 0, and a missing file
   * returns 0.
   */
  private static int finalizeFile(
      final InputStream response,
      final FileOutputStream responseOut,
      final File outputFile,
      final boolean noErrorsSoFar) {
    int fileSize = 0;

    if (response != null) {
      FileUtils.closeQuietly(response);
    }

    // Both stream arguments are null in every call here, so closeFailed is false and only
    // noErrorsSoFar and the size decide.
    final boolean closeFailed = responseOut != null && FileUtils.closeQuietly(responseOut);

    Logger.logInfo(
        "Validating downloaded file ("
            + outputFile.getName()
            + ") file absolute path: ("
            + outputFile.getAbsolutePath()
            + ")");
    if (outputFile.exists()) {
      fileSize = (int) outputFile.length();
      Logger.logInfo("File size " + fileSize);
      if (!noErrorsSoFar || closeFailed || fileSize <= 0) {
        // There was an error, delete the file.
        fileSize = 0;
        try {
          outputFile.delete();
        } catch (Exception e) {
          Logger.logWarning("Failed to remove temp file", e);
        }
      }
    }

    return fileSize;
  }

  private InputStream openConnection(
      final String urlStr,
      boolean retryIfNeeded,
      final Map<String, String> headers)
      throws IOException {
    final URL url = new URL(urlStr);
    HttpURLConnection connection = FileUtils.openConnection(url);
    for (Map.Entry<String, String> entry : headers.entrySet()) {
      // Request properties have to be added before connect().
      connection.addRequestProperty(entry.getKey(), entry.getValue());
    }

    connection.connect();

    responseCode = connection.getResponseCode();

    Logger.logInfo("http status code: " + responseCode);

    InputStream connectionInput = null;
    // 301, 302, 303, 305 and 307 are followed once. The first call passes retryIfNeeded false and
    // the nested call true, so a second redirect returns null. The same headers, conditional ones
    // included, go to the new URL, and responseCode ends up holding the final status.
    if (responseCode == HttpURLConnection.HTTP_MOVED_PERM
        || responseCode == HttpURLConnection.HTTP_MOVED_TEMP
        || responseCode == HttpURLConnection.HTTP_SEE_OTHER
        || responseCode == HttpURLConnection.HTTP_USE_PROXY
        || responseCode == 307) {
      String redirectUrl = connection.getHeaderField("Location");
      try {
        // Closing the stream releases the redirect response before the new request.
        connection.getInputStream().close();
      } catch (Exception e) {
        // nothing bad could happen here, just inputStream close, so we can
        // safely swallow the exception.
      }

      if (redirectUrl != null && !retryIfNeeded) {
        connectionInput = openConnection(redirectUrl, true, headers);
      }
    } else if (responseCode == HttpURLConnection.HTTP_NOT_MODIFIED) {
      // A 304 can still carry a new ETag or Last-Modified, so they are saved even though no body
      // is returned.
      readCacheHeaders(connection);
      try {
        connection.getInputStream().close();
      } catch (Exception e) {
      }
      connectionInput = null;
    } else if (responseCode >= 400) {
      // Error statuses return no stream; the error body is read into errorBody as text.
      errorBody = FileUtils.readToString(connection.getErrorStream());
    } else {
      // Any other status, 2xx included, is treated as a body to save.
      readCacheHeaders(connection);
      connectionInput = connection.getInputStream();
    }

    // on older platforms, if server returns gzip, use GZIPInputStream to decompress
    // response stream
    if (Build.VERSION.SDK_INT < 9
        && "gzip".equals(connection.getContentEncoding())) {
      connectionInput = new GZIPInputStream(connection.getInputStream());
    }

    return connectionInput;
  }

  private void readCacheHeaders(final HttpURLConnection connection) {
    // Header values overwrite earlier ones only when present, so a response without an ETag keeps
    // the previous etag; lastModified is always replaced.
    final String lastModified = connection.getHeaderField("Last-Modified");
    if (lastModified != null) {
      lastModifiedHeader = lastModified;
    }
    this.lastModified = connection.getLastModified();
    final String etag = connection.getHeaderField("ETag");
    if (etag != null) {
      this.etag = etag;
    }
  }

  public int getFileSize() {
    return fileSize;
  }

  public int getResponseCode() {
    return responseCode;
  }

  public long getLastModified() {
    return lastModified;
  }

  public String getLastModifiedHeader() {
    return lastModifiedHeader;
  }

  public String getEtag() {
    return etag;
  }
}
