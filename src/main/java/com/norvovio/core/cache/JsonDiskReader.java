/*
 * Runnable that parses a JSON file with Gson into T, passes it through the subclass's transform to
 * get V, and hands V to onLoaded. Any failure along the way is logged and ends the run early, but
 * onFinished is still called, so it is the one callback a subclass always gets.
 */
package com.norvovio.core.cache;

import com.norvovio.core.util.FileUtils;
import com.norvovio.core.util.Logger;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Type;

public abstract class JsonDiskReader<T, V> implements Runnable {
  private final Type resultType;
  private final File file;

  public JsonDiskReader(Type resultType, File file) {
    this.resultType = resultType;
    this.file = file;
  }

  @Override
  public void run() {
    // The finally calls onFinished on every exit: a missing file, a reader or parse failure, an
    // exception in transform, or success.
    try {
      final String path = file.getAbsolutePath();

      if (!file.exists()) {
        Logger.logWarning("JsonDiskReader", "No json on disk to read " + path);
        return;
      }

      BufferedReader r;
      try {
        r =
            new BufferedReader(
                new InputStreamReader(new FileInputStream(file), "UTF-8"));
      } catch (IOException e) {
        Logger.logWarning("JsonDiskReader", "Could not create reader " + path, e);
        return;
      }

      final Gson gson = new Gson();

      final T parsedJson;
      try {
        parsedJson = gson.fromJson(r, resultType);
      } catch (JsonParseException e) {
        Logger.logWarning("JsonDiskReader", "Could not parse json from reader " + path, e);
        return;
      } finally {
        // Closes the reader whether parsing succeeded or threw.
        FileUtils.closeQuietly(r);
      }

      final V transformedJson;
      try {
        // A RuntimeException in transform skips onLoaded; otherwise onLoaded gets whatever
        // transform returned, null included.
        transformedJson = transform(parsedJson);
      } catch (RuntimeException e) {
        Logger.logWarning("JsonDiskReader", "Could not transform parsed json " + path, e);
        return;
      }
      onLoaded(transformedJson);

    } finally {
      onFinished();
    }
  }

  protected abstract V transform(T parsedJson);

  protected abstract void onLoaded(V transformedJson);

  protected abstract  void onFinished();
}
