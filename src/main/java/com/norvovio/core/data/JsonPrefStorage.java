/*
 * Reads and writes one preference key as JSON of a given type on background runner 0. load reads
 * the key under the shared lock, parses it with Gson and posts the result to the UI thread for the
 * callback. store serializes outside the lock and writes inside it. Instances that share prefLock
 * never run their reads and writes of these preferences at the same time.
 */
package com.norvovio.core.data;

import com.norvovio.core.async.BackgroundRunner;
import com.norvovio.core.util.PrefsStore;
import com.norvovio.core.util.WeakRunnable;
import com.google.gson.Gson;

import java.lang.reflect.Type;

import org.androidannotations.api.UiThreadExecutor;

/**
 * Asynchronously loads and stores JSON-deserialized objects from a shared-preference key.
 * Reads and writes of the key are synchronized on the given pref lock object.
 */
public class JsonPrefStorage<T> {

  private final String mJsonPrefKey;
  private final String mDefaultJson;
  private final Type mType;
  private final Object mPrefLock;
  private final LoadCallback<T> mLoadCallback;

  public JsonPrefStorage(String jsonPrefKey, String defaultJson, Type type,
                         Object prefLock, LoadCallback<T> loadCallback) {
    mJsonPrefKey = jsonPrefKey;
    mDefaultJson = defaultJson;
    mType = type;
    mPrefLock = prefLock;
    mLoadCallback = loadCallback;
  }

  public void load() {
    BackgroundRunner.getInstance(0).enqueue(new Load<>(mLoadCallback, mJsonPrefKey, mDefaultJson,
            mType, mPrefLock));
  }

  public void store(T t) {
    BackgroundRunner.getInstance(0).enqueue(new Store<>(t, mJsonPrefKey, mPrefLock));
  }

  public interface LoadCallback<T> {
    void onLoaded(T loadedObject);
  }

  private static class Load<T> extends WeakRunnable<LoadCallback<T>> {

    private final String mPrefJsonKey;
    private final String mDefaultJson;
    private final Type mType;
    private final Object mPrefLock;

    public Load(LoadCallback<T> delegate, String prefJsonKey, String defaultJson,
                Type type, Object prefLock) {
      super(delegate);
      mPrefJsonKey = prefJsonKey;
      mDefaultJson = defaultJson;
      mType = type;
      mPrefLock = prefLock;
    }

    @Override
    public void run(LoadCallback<T> delegate) {
      final String storageJson;
      synchronized (mPrefLock) {
        // A missing key yields mDefaultJson, so a caller can pass something like [] to get an
        // empty value instead of null.
        storageJson = PrefsStore.getPreferences().getString(mPrefJsonKey, mDefaultJson);
      }
      // Parsing happens after the lock is released, so other users of the preferences are not held
      // up by Gson.
      final T storageT = new Gson().fromJson(storageJson, mType);
      // The callback runs on the UI thread with no delay, and OnLoaded is built from the callback
      // this Load was handed.
      UiThreadExecutor.runTask("", new OnLoaded<>(delegate, storageT), 0L);
    }
  }

  private static class Store<T> implements Runnable {

    private final T mValue;
    private final String mPrefJsonKey;
    private final Object mPrefLock;

    public Store(T value, String prefJsonKey, Object prefLock) {
      mValue = value;
      mPrefJsonKey = prefJsonKey;
      mPrefLock = prefLock;
    }

    @Override
    public void run() {
      // The value is serialized when the task runs, not when store is called, so any change made
      // to it before then is what gets written.
      final String storageJson = new Gson().toJson(mValue);
      synchronized (mPrefLock) {
        PrefsStore.applyEditor(PrefsStore.getPreferences().edit().putString(mPrefJsonKey, storageJson));
      }
    }
  }

  private static class OnLoaded<T> extends WeakRunnable<LoadCallback<T>> {

    private final T mValue;

    public OnLoaded(LoadCallback<T> callback, T value) {
      super(callback);
      mValue = value;
    }

    @Override
    public void run(LoadCallback<T> callback) {
      callback.onLoaded(mValue);
    }
  }
}
