/*
 * Keeps one downloaded file on disk and stores its ETag and Last-Modified values in
 * SharedPreferences. Callers set prefs, keys, url and file, then call fetch, which downloads into
 * a sibling tmp file. After HTTP 200, openReader reads the tmp file; for any other response it
 * reads the committed file. replaceFile renames the tmp file over the committed one and stores the
 * headers from the last request only when the rename succeeds, so the stored headers always belong
 * to the file in place.
 */
package com.norvovio.core.cache;

import android.content.Context;
import android.content.SharedPreferences;

import com.norvovio.core.util.CoreUtils;
import com.norvovio.core.util.FileUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;

public class DownloadCache {

  private final Context context;
  private SharedPreferences prefs;
  private String etagKey;
  private String lastModifiedKey;
  private String url;
  private File file;
  private File tmpFile;
  private FileDownloader request;
  private String clientTag;

  public DownloadCache(Context context) {
    this.context = context;
  }

  public void setPrefs(SharedPreferences prefs) {
    this.prefs = prefs;
  }

  public void setEtagKey(String etagKey) {
    this.etagKey = etagKey;
  }

  public void setLastModifiedKey(String lastModifiedKey) {
    this.lastModifiedKey = lastModifiedKey;
  }

  public void setUrl(String url) {
    this.url = url;
  }

  public void setFile(File file) {
    this.file = file;
    // The tmp file sits beside the target with .tmp appended, so cache/config.json gives
    // cache/config.json.tmp. setFile must run before fetch, openReader, replaceFile or
    // deleteCache, because they all use it.
    tmpFile = new File(file.getParent(), file.getName() + ".tmp");
  }

  public void setClientTag(String clientTag) {
    this.clientTag = clientTag;
  }

  public int fetch() {
    // These are the values saved by the last successful replaceFile. They are null before the
    // first one and after deleteCache.
    String etag = prefs.getString(etagKey, null);
    String lastModified = prefs.getString(lastModifiedKey, null);
    String lang = CoreUtils.getLanguageCode(context);
    String userAgent = CoreUtils.getUserAgent(context);

    FileUtils.ensureParentDirs(tmpFile);

    request = new FileDownloader();

    request.download(url, tmpFile, etag, lastModified, lang, clientTag, userAgent);

    // The request is kept so that openReader and saveHeaders can use its response code and headers
    // later.
    return request.getResponseCode();
  }

  public String getUrl() {
    return url;
  }

  public Reader openReader() {
    if (request != null && request.getResponseCode() == HttpURLConnection.HTTP_OK) {
      // Download succeeded, try to read from the new file
      return openReader(tmpFile);
    } else {
      // Download failed, try to read from the old file
      return openReader(file);
    }
  }

  public void replaceFile() {
    FileUtils.ensureParentDirs(file);
    if (!tmpFile.renameTo(file.getAbsoluteFile())) {
      // When the rename fails, the old file and its stored headers stay as they are and the new
      // download is discarded.
      tmpFile.delete();
    } else {
      saveHeaders();
    }
  }

  public void deleteCache() {
    tmpFile.delete();
    file.delete();
    prefs.edit().remove(etagKey).remove(lastModifiedKey).commit();
  }

  private void saveHeaders() {
    SharedPreferences.Editor editor = prefs.edit();
    editor.putString(etagKey, request.getEtag());
    editor.putString(lastModifiedKey, request.getLastModifiedHeader());
    editor.commit();
  }

  private Reader openReader(File file) {
    Reader result = null;

    if (file != null && file.exists()) {
      try {
        result = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"));
      } catch (IOException e) {
        // this should never happen, UTF-8 is always supported in Android
        // if the file is not found, we have already checked that it exists, so there went that
      }
    }

    return result;
  }
}
