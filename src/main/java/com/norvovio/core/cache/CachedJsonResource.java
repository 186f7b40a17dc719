/*
 * Keeps one JSON-backed value of type V, which Gson parses as T and the subclass's transform
 * converts. The value is loaded first from a file in app storage and then refreshed over HTTP. The
 * first fetch enqueues a disk read, and when that finishes its task starts a network fetch on a
 * second background runner; mFetching stays set until the network task's onDone. Later fetches go
 * to the network only after REFRESH_INTERVAL has passed since the last new or not-modified
 * download. Both tasks hold the resource weakly, write its volatile fields from their callbacks,
 * and notify listeners through a VersionedValue.
 */
package com.norvovio.core.cache;

import android.content.Context;

import com.norvovio.core.async.BackgroundRunner;
import com.norvovio.core.util.CoreUtils;
import com.norvovio.core.util.Logger;
import com.norvovio.core.util.OnChangeListener;
import com.norvovio.core.util.VersionedValue;

import java.io.File;
import java.lang.ref.WeakReference;
import java.lang.reflect.Type;

public abstract class CachedJsonResource<T, V> {
  /**
   * Six hours in milliseconds: 6 × 60 × 60 × 1000 = 21,600,000.
   */
  public static final long REFRESH_INTERVAL = 6 * 60 * 60 * 1000L;
  private final Type mTType;
  /**
   * Fired after a disk read that produced a value and after every finished network fetch.
   */
  private final VersionedValue mOnChangeSingletonSupport;
  /**
   * Written by the tasks' callbacks and read by callers on other threads, hence volatile.
   */
  private volatile boolean mFetching;
  private volatile boolean mFailed;
  private volatile long mTimestamp;
  private volatile V mValue;
  /**
   * Set by the first fetch that passes the URL and busy checks, so the disk read happens once per
   * instance.
   */
  private boolean mIsInitialized;

  public CachedJsonResource(Type type) {
    mTType = type;
    mOnChangeSingletonSupport = new VersionedValue<>(this);
  }

  protected void setOnChangeListener(OnChangeListener listener) {
    mOnChangeSingletonSupport.setListener(listener);
  }

  public boolean isFetching() {
    return mFetching;
  }

  protected V getValue() {
    return mValue;
  }

  public boolean hasFailed() {
    return mFailed;
  }

  public void fetch() {
    if (CoreUtils.nullIfEmpty(getUrl()) == null) {
      Logger.logWarning(getClass().getSimpleName(), "refresh request; no url specified so nothing to do.");
      return;
    }
    if (mFetching) {
      Logger.logWarning(getClass().getSimpleName(), "refresh request; already refreshing so please be patient...");
      return;
    }
    // mFetching is set here and is not cleared by the disk read, so it stays true through the
    // network fetch that follows; repeat calls in between are ignored.
    if (!mIsInitialized) {
      Logger.logWarning(getClass().getSimpleName(), "refresh request; first reading value from disk...");
      mIsInitialized = true;
      mFetching = true;
      valueDiskRead();
      return;
    }
    // mTimestamp only advances in onNewValue and onNotModified, so a fallback or failure does not
    // restart the six-hour window.
    if (!CoreUtils.isExpired(mTimestamp, REFRESH_INTERVAL)) {
      Logger.logWarning(getClass().getSimpleName(), "refresh request; not time to refresh yet.");
      return;
    }
    Logger.logWarning(getClass().getSimpleName(), "refresh request; time to go on the wire.");
    mFetching = true;
    download();
  }

  protected abstract String getPrefs();

  /**
   * This file is also handed to the download cache in NetworkFetchTask.createCache, so the disk
   * read and the download use the same path.
   */
  private File getFile() {
    return new File(getApplicationContext().getFilesDir(), getPrefs() + ".json");
  }

  private void valueDiskRead() {
    final DiskReadTask task = new DiskReadTask(this);
    // Disk reads and downloads go to different BackgroundRunner instances, 0 and 1.
    BackgroundRunner.getInstance(0).enqueue(task);
  }

  private void onValueDiskReaderDone() {
    Logger.logWarning(getClass().getSimpleName(), "read from the disk done; time to go on the wire.");
    // Called from DiskReadTask.onFinished, which runs after every read, so the download follows
    // whether or not a value came from disk.
    download();
  }

  private void download() {
    final NetworkFetchTask task = new NetworkFetchTask(this);
    BackgroundRunner.getInstance(1).enqueue(task);
  }

  protected abstract String getUrl();

  protected abstract Context getApplicationContext();

  protected abstract V transform(T source);

  /**
   * Holds the resource weakly so a queued task does not keep it alive; once it is collected,
   * transform returns null, the callbacks do nothing and no download follows.
   */
  public static class DiskReadTask<T, V> extends JsonDiskReader<T, V> {
    private final WeakReference<CachedJsonResource<T, V>> owner;

    public DiskReadTask(CachedJsonResource<T, V> owner) {
      // getFile calls the abstract getApplicationContext and getPrefs, so both must work by the
      // time fetch is first called.
      super(owner.mTType, owner.getFile());
      this.owner = new WeakReference(owner);
    }

    @Override
    protected V transform(T source) {
      CachedJsonResource<T, V> obj = owner.get();
      return obj == null ? null : obj.transform(source);
    }

    @Override
    protected void onLoaded(V value) {
      CachedJsonResource<T, V> obj = owner.get();
      if (obj != null) {
        obj.mValue = value;
      }
    }

    @Override
    protected void onFinished() {
      CachedJsonResource<T, V> obj = owner.get();
      if (obj != null) {
        // Listeners hear about the disk value only when one was loaded; a missing or unreadable
        // file stays silent until onDone.
        if (obj.mValue != null) {
          obj.mOnChangeSingletonSupport.notifyChangeSafely();
        }
        obj.onValueDiskReaderDone();
      }
    }
  }

  public static class NetworkFetchTask<T, V> extends JsonDownloader<T, V> {
    private final WeakReference<CachedJsonResource<T, V>> owner;

    public NetworkFetchTask(CachedJsonResource<T, V> owner) {
      // Hands the current value, which may be the disk copy or null, to JsonDownloader.
      super(owner.mTType, owner.mValue);
      this.owner = new WeakReference(owner);
    }

    @Override
    protected DownloadCache createCache() {
      CachedJsonResource<T, V> obj = owner.get();
      if (obj == null) {
        return null;
      }
      final Context context = obj.getApplicationContext();
      DownloadCache cache = new DownloadCache(context);
      // The ETag and Last-Modified values go in private SharedPreferences named by getPrefs(),
      // under the keys "etag" and "last-modified".
      cache.setPrefs(context.getSharedPreferences(obj.getPrefs(), Context.MODE_PRIVATE));
      cache.setEtagKey("etag");
      cache.setLastModifiedKey("last-modified");
      cache.setUrl(obj.getUrl());
      cache.setFile(obj.getFile());
      cache.setClientTag("application/json");

      return cache;
    }

    @Override
    protected V transform(T source) {
      CachedJsonResource<T, V> obj = owner.get();
      return obj == null ? null : obj.transform(source);
    }

    @Override
    protected void onDone() {
      CachedJsonResource<T, V> obj = owner.get();
      if (obj != null) {
        // Clearing mFetching lets the next fetch proceed; the notice goes out after every outcome,
        // failure included.
        obj.mFetching = false;
        obj.mOnChangeSingletonSupport.notifyChangeSafely();
      }
    }

    @Override
    protected void onNewValue(V value) {
      CachedJsonResource<T, V> obj = owner.get();
      if (obj != null) {
        obj.mTimestamp = System.currentTimeMillis();
        obj.mValue = value;
        obj.mFailed = false;
      }
    }

    @Override
    protected void onNotModified(V value) {
      CachedJsonResource<T, V> obj = owner.get();
      if (obj != null) {
        // Keeps mValue, such as the disk copy, but restarts the six-hour window.
        obj.mTimestamp = System.currentTimeMillis();
        obj.mFailed = false;
      }
    }

    @Override
    protected void onFallback(V fallback) {
      CachedJsonResource<T, V> obj = owner.get();
      if (obj != null) {
        // Replaces the value and clears the failure flag but leaves mTimestamp as it was.
        obj.mValue = fallback;
        obj.mFailed = false;
      }
    }

    @Override
    protected void onFailure() {
      CachedJsonResource<T, V> obj = owner.get();
      if (obj != null) {
        // mValue is kept, so getValue still returns the last value loaded.
        obj.mFailed = true;
      }
    }
  }
}
